/*
 * Checks where AppFileSystem places its folders under different mount states, legacy flags, write
 * permissions and manifest settings, and how its cache size and time-based cleanup treat those
 * folders. Robolectric shadows set each condition, and restart runs the app's onCreate again so
 * the layout is rebuilt from them. The expected roots are the shared external directory, the app's
 * external files dir of type fslegacy, and the internal files dir.
 */
package com.uzmap.pkg.uzcore.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageLayoutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the app again, as a new process would after the storage or the settings changed.
     */
    private AppFileSystem restart() {
        // Calling onCreate again repeats the whole start sequence, including another receiver
        // registration and a fresh read of the manifest settings.
        app.onCreate();
        return AppFileSystem.getInstance();
    }

    private String externalRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    private String fsLegacyRoot() {
        // The app's external files dir of type fslegacy, with the trailing slash that the expected
        // paths need.
        return app.getExternalFilesDir("fslegacy").getAbsolutePath() + "/";
    }

    private static File write(String dir, String name, int size) throws IOException {
        File file = new File(dir, name);
        // Parents are created so nested names such as sub/a can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    @Test
    public void userLayoutOnMountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // Legacy mode with write permission is the case expected to use the shared root itself,
        // with a .nomedia file in UZMap.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(externalRoot() + "UZMap/u1/cache/", restart().getCachePath("u1"));
        assertTrue(new File(externalRoot() + "UZMap/.nomedia").isFile());

        // Without legacy mode the app stays in its own fslegacy dir, even though the permission is
        // still granted.
        ShadowEnvironment.setIsExternalStorageLegacy(false);
        assertEquals(fsLegacyRoot() + "UZMap/u1/cache/", restart().getCachePath("u1"));

        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // Legacy mode without the permission also falls back to the app's own dir.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(fsLegacyRoot() + "UZMap/u1/media/", restart().getMediaPath("u1"));
    }

    @Test
    public void customDirNameFromTheManifestDropsTheUserLevel() {
        // Sets the meta-data that AppConfig.load reads; the restart below picks it up.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("storage_dir_name", "mydata");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppFileSystem fs = restart();
        // With a custom name the user id is left out, so u1 and u2 share mydata.
        assertEquals(fsLegacyRoot() + "mydata/cache/", fs.getCachePath("u1"));
        assertEquals(fsLegacyRoot() + "mydata/download/", fs.getDownloadPath("u2"));
    }

    @Test
    public void unmountedStorageFallsBackToInternalFilesAndKeepsTheRecordedRoot() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        restart();
        // A path recorded while mounted, under the external root of that time.
        String recorded = AppFileSystem.getStorageRoot(app) + "UZMap/u1/cache/a.jpg";

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AppFileSystem fs = restart();
        assertEquals(app.getFilesDir().getAbsolutePath() + "/u1/cache/", fs.getCachePath("u1"));
        // With storage now removed, a path under the earlier root is still recognised, at index 0,
        // while an unrelated volume's path is not.
        assertTrue(fs.isInStorage(recorded));
        assertEquals(0, fs.indexOfPath(recorded));
        assertFalse(fs.isInStorage("/mnt/usb/a.jpg"));
    }

    @Test
    public void mountBroadcastOfTheExternalVolumeMovesThePaths() {
        // No restart: the instance built at start, with storage removed, has to follow the
        // broadcasts on its own.
        AppFileSystem fs = AppFileSystem.getInstance();
        String internal = app.getFilesDir().getAbsolutePath() + "/u1/cache/";
        assertEquals(internal, fs.getCachePath("u1"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A mount of another volume is expected to leave the paths where they are.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File("/mnt/usb"))));
        // Idling the main looper delivers the pending broadcast to MountMonitor.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(internal, fs.getCachePath("u1"));

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
        // Mounting the external directory moves the paths, to fslegacy because neither legacy mode
        // nor the permission is set.
        assertEquals(fsLegacyRoot() + "UZMap/u1/cache/", fs.getCachePath("u1"));
    }

    @Test
    public void cacheSizeSumsTheFourFolders() throws IOException {
        AppFileSystem fs = AppFileSystem.getInstance();
        write(fs.getCachePath("u1"), "sub/a", 1);
        write(fs.getDownloadPath("u1"), "b", 10);
        write(fs.getMediaPath("u1"), "c", 100);
        write(fs.getPicturePath("u1"), "d", 1000);
        write(fs.getUserDir("u1"), "other", 5000);
        write(fs.getCachePath("u2"), "e", 20000);
        // Only the four folders count, with nested files included: 1 + 10 + 100 + 1000 = 1111; the
        // user dir's own file and u2's cache are left out.
        assertEquals(1111, fs.getCacheSize("u1"));
    }

    @Test
    public void cleanupByTimeKeepsNewerFilesAndFolders() throws IOException {
        AppFileSystem fs = AppFileSystem.getInstance();
        long now = System.currentTimeMillis();
        File old = write(fs.getMediaPath("u1"), "sub/old", 1);
        // A minute old, so it falls before the cutoff of now minus one second, while the file just
        // written does not.
        old.setLastModified(now - 60000);
        File recent = write(fs.getPicturePath("u1"), "recent", 10);
        File kept = write(fs.getUserDir("u1"), "other", 100);

        fs.cleanup("u1", now - 1000);
        assertFalse(old.exists());
        // Only files go; the folder they were in stays.
        assertTrue(old.getParentFile().isDirectory());
        assertTrue(recent.exists());

        // A time of 0 is expected to empty the four folders completely, subfolders included, while
        // the file directly in the user dir stays.
        fs.cleanup("u1", 0);
        assertEquals(0, fs.getCacheSize("u1"));
        assertFalse(old.getParentFile().exists());
        assertTrue(kept.exists());
    }

}

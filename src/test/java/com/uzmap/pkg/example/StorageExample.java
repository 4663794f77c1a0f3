package com.uzmap.pkg.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.uzmap.pkg.uzcore.storage.AppFileSystem;
import com.uzmap.pkg.uzcore.storage.MediaSaveTask;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's example. Robolectric starts the app from its manifest; this prints the storage
 * paths and the cache size of -Duser, then saves -Dsource (a file path or an http URL) into the
 * album, or into -Dtarget on legacy storage, and prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's storage starts out removed: mount it as a phone would.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mount broadcast moves the paths onto the external volume; without it they stay in
        // the internal files dir.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        // Robolectric queues the broadcast on the main looper, and idle delivers it before the
        // paths are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The user defaults to u1 when -Duser is not given.
        String user = System.getProperty("user", "u1");
        AppFileSystem fs = AppFileSystem.getInstance();
        System.out.println("storage root: " + AppFileSystem.getStorageRoot(app));
        System.out.println("user dir:     " + fs.getUserDir(user));
        System.out.println("cache:        " + fs.getCachePath(user));
        System.out.println("download:     " + fs.getDownloadPath(user));
        System.out.println("media:        " + fs.getMediaPath(user));
        System.out.println("picture:      " + fs.getPicturePath(user));
        System.out.println("box:          " + fs.getBoxPath());
        System.out.println("cache size:   " + fs.getCacheSize(user) + " bytes");

        // Without -Dsource only the paths are printed; an empty -Dtarget, the default, means the
        // album.
        String source = System.getProperty("source");
        if (source == null) {
            return;
        }
        // In the engine the reply goes back to the calling script; here it is printed.
        MediaSaveTask task = new MediaSaveTask(source, System.getProperty("target", ""),
                new UZModuleContext(app) {
                    @Override
                    public void success(JSONObject ret, boolean delete) {
                        System.out.println("reply:        " + ret);
                    }
                });
        task.start();
        // The task runs on its own thread, and join waits for the reply before the test ends.
        task.join();
    }

}

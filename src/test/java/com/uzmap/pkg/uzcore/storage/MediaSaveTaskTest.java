/*
 * Runs MediaSaveTask under Robolectric for a local file or an HTTP URL. On scoped storage the file
 * is expected to go through a MediaStore insert; on legacy storage it is copied into the target
 * folder and announced by a media scanner broadcast. Each test runs the task on its own thread,
 * waits for it, and then checks the reply's status and msg together with the insert, update and
 * delete statements that the shadow content resolver records. A loopback HttpServer serves the
 * bytes and records each Range header it receives.
 */
package com.uzmap.pkg.uzcore.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaSaveTaskTest {

    /**
     * Fixed content written to files and served over HTTP; the tests compare whole arrays, and the
     * first 3 bytes seed a partial download.
     */
    private static final byte[] PNG_BYTES = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Range header of each request to /pic, in order, with the text null when none was sent.
     */
    private final List<String> ranges = new ArrayList<>();
    private HttpServer server;

    /**
     * Keeps the last reply so the test can read it after the task's thread has ended.
     */
    private static class Reply extends UZModuleContext {
        JSONObject ret;

        Reply(Context context) {
            super(context);
        }

        @Override
        public void success(JSONObject ret, boolean delete) {
            this.ret = ret;
        }
    }

    private JSONObject save(String source, String target) throws Exception {
        Reply reply = new Reply(app);
        MediaSaveTask task = new MediaSaveTask(source, target, reply);
        task.start();
        // Waits at most ten seconds; if no reply came by then, ret stays null and the test's next
        // getBoolean fails with a NullPointerException.
        task.join(10000);
        return reply.ret;
    }

    @After
    public void stopServer() {
        // Tests that never call serve leave server null.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves PNG_BYTES at /pic, honouring "Range: bytes=N-"; other paths get 404.
     */
    private String serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into the base URL returned
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // String.valueOf records a missing header as the text null instead of failing.
            ranges.add(String.valueOf(range));
            // Strips every non-digit, so bytes=3- gives an offset of 3; no header starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // 206 only when a range was asked for, and the length sent is what remains after the
            // offset, e.g. 8 - 3 = 5 bytes.
            exchange.sendResponseHeaders(range == null ? 200 : 206, PNG_BYTES.length - from);
            exchange.getResponseBody().write(PNG_BYTES, from, PNG_BYTES.length - from);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the data Uri of the newest broadcast, after asserting that it is a media scanner
     * request.
     */
    private Uri scannedFile() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        Intent scan = intents.get(intents.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        return scan.getData();
    }

    @Test
    public void localFileOnScopedStorageGoesIntoMediaStore() throws Exception {
        // Mounted with legacy mode left unset, the test expects the scoped path: a MediaStore
        // insert rather than a copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), PNG_BYTES);

        JSONObject ret = save(photo.getAbsolutePath(), "");
        assertTrue(ret.getBoolean("status"));
        assertEquals("success", ret.getString("msg"));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The first insert carries the metadata: the display name is the source's file name, and
        // the MIME type follows its .jpg extension, not its content.
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("photo.jpg", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The first update's Uri is the inserted row; it must lie under the external images
        // collection and hold the source's bytes.
        Uri inserted = resolver.getUpdateStatements().get(0).getUri();
        assertTrue(inserted.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertArrayEquals(PNG_BYTES, read(inserted));

        // The row of a file that cannot be read is removed again.
        ret = save(new File(app.getCacheDir(), "gone.jpg").getAbsolutePath(), "");
        assertFalse(ret.getBoolean("status"));
        // One delete in all, for the row inserted for the unreadable file.
        assertEquals(1, resolver.getDeleteStatements().size());

        // A type that the album does not take is refused, and still replied to.
        File note = new File(app.getCacheDir(), "note.txt");
        Files.write(note.toPath(), PNG_BYTES);
        ret = save(note.getAbsolutePath(), "");
        // The .txt file holds the same bytes as the accepted photo, so its extension alone decides
        // the refusal.
        assertEquals("push to system album abort.", ret.getString("msg"));
    }

    @Test
    public void localFileOnLegacyStorageIsCopiedAndScanned() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Legacy mode on a mounted volume selects copying into the target folder, followed by a
        // scan broadcast.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), PNG_BYTES);
        File album = new File(Environment.getExternalStorageDirectory(), "album");

        JSONObject ret = save(photo.getAbsolutePath(), album.getAbsolutePath());
        assertTrue(ret.getBoolean("status"));
        File copy = new File(album, "photo.jpg");
        assertArrayEquals(PNG_BYTES, Files.readAllBytes(copy.toPath()));
        assertEquals(Uri.fromFile(copy), scannedFile());
        // This path is expected to leave the content resolver without any inserts.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

        ret = save(new File(app.getCacheDir(), "gone.jpg").getAbsolutePath(), album.getAbsolutePath());
        assertFalse(ret.getBoolean("status"));
        // On this path a missing local source is reported as file not found.
        assertEquals("file not found", ret.getString("msg"));
    }

    @Test
    public void urlOnScopedStorageIsResumedRenamedAndInserted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String base = serve();
        // The app's own pictures folder, where the download is expected to land before its
        // MediaStore insert.
        File album = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        album.mkdirs();
        // Seeds a 3-byte partial file as pic.bin; the test relies on the task choosing that name
        // for a URL without an extension, so that it must resume.
        Files.write(new File(album, "pic.bin").toPath(), Arrays.copyOf(PNG_BYTES, 3));

        JSONObject ret = save(base + "/pic", "");
        assertTrue(ret.getBoolean("status"));
        assertEquals("success", ret.getString("msg"));
        // Exactly one request, resuming at offset 3; a full refetch or a second request would
        // change this list.
        assertEquals(Arrays.asList("bytes=3-"), ranges);
        // The 5 bytes appended on the 206 complete the array, and the image/png content type
        // renames the .bin file to .png.
        assertArrayEquals(PNG_BYTES, Files.readAllBytes(new File(album, "pic.png").toPath()));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("pic.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertArrayEquals(PNG_BYTES, read(resolver.getUpdateStatements().get(0).getUri()));
    }

    @Test
    public void urlOnLegacyStorageIsRenamedInsideItsTargetFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        String base = serve();
        // "bin" in a folder's name must not be touched by the rename.
        File cabinet = new File(Environment.getExternalStorageDirectory(), "cabinet");

        // The cabinet folder does not exist yet; the download is expected to create it.
        JSONObject ret = save(base + "/pic", cabinet.getAbsolutePath());
        assertTrue(ret.getBoolean("status"));
        // Only the extension may change: a replace of bin across the whole path would turn cabinet
        // into capnget.
        File saved = new File(cabinet, "pic.png");
        assertArrayEquals(PNG_BYTES, Files.readAllBytes(saved.toPath()));
        assertEquals(Uri.fromFile(saved), scannedFile());
    }

    @Test
    public void urlThatFailsRepliesWithTheReason() throws Exception {
        // Storage is left unmounted; the failure comes from /missing, which has no context on the
        // server and so gets a 404.
        String base = serve();

        JSONObject ret = save(base + "/missing", "");
        assertFalse(ret.getBoolean("status"));
        // APICloudHttpClient puts the status code first in its failure text, and that code reaches
        // the reply's msg.
        assertTrue(ret.getString("msg"), ret.getString("msg").startsWith("404"));
    }

}

package com.uzmap.pkg.uzkit.request;

import com.deepe.core.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP client of the module kit. Requests run on the caller's thread.
 */
public class APICloudHttpClient {

    private static final APICloudHttpClient INSTANCE = new APICloudHttpClient();

    public static APICloudHttpClient instance() {
        return INSTANCE;
    }

    /**
     * GETs the URL into the save path and tells each callback once: success with the response's
     * content type on a 2xx status, else failure with the status or the error's message. With
     * resume allowed, a partial file is completed by a Range request and appended to on 206.
     */
    public void download(HttpDownload request) {
        HttpResult result;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // The folder is made first, because FileOutputStream fails when the parent is missing.
            new File(request.defaultSavePath).mkdirs();
            File file = new File(request.savePath);
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            if (request.allowResume && file.length() > 0) {
                // For example, a 3-byte partial file asks for bytes=3-, the rest from offset 3.
                connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
            }
            int status = connection.getResponseCode();
            // Any status outside 2xx fails, and 404 gives a message such as "404 Not Found".
            if (status / 100 != 2) {
                result = new HttpResult(false, status + " " + connection.getResponseMessage(), null);
            } else {
                in = connection.getInputStream();
                // Appends only on 206; a 200 carries the whole body, so the file is overwritten
                // even when a range was asked for.
                out = new FileOutputStream(file, status == HttpURLConnection.HTTP_PARTIAL);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                result = new HttpResult(true, "success", connection.getContentType());
            }
        } catch (IOException e) {
            result = new HttpResult(false, e.getMessage(), null);
        } finally {
            // The streams and the connection are released on every path, also after an
            // IOException.
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Callbacks run after the cleanup, on the calling thread, and each gets exactly one
        // result.
        for (RequestCallback callback : request.callbacks) {
            callback.onFinish(result);
        }
    }

}

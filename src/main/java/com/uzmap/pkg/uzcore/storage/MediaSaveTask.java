/*
 * Saves a file to device storage on its own thread. `run` sends sources starting with "http" to an
 * asynchronous download, and everything else to a local copy. Under scoped storage the file is
 * written into a MediaStore collection. Otherwise it is written to a directory derived from the
 * target, and a media scan is broadcast. Every path ends in `notifyResult`, which reports a
 * `status`/`msg` JSON object once through the module context.
 */
package com.uzmap.pkg.uzcore.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import com.deepe.core.android.StorageHelper;
import com.deepe.core.util.FileUtil;
import com.deepe.core.util.MimeTypeUtil;
import com.deepe.core.util.TextUtil;
import com.uzmap.pkg.uzcore.external.JsonBuilder;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpDownload;
import com.uzmap.pkg.uzkit.request.HttpResult;
import com.uzmap.pkg.uzkit.request.RequestCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaSaveTask extends Thread {

    private final String target;
    private final String source;
    private final UZModuleContext moduleContext;

    public MediaSaveTask(String sourceFile, String target, UZModuleContext context) {
        this.target = target;
        this.source = sourceFile;
        this.moduleContext = context;
    }

    private String resolveSavePath(String source, String target, Context context) {
        String storageDir = StorageHelper.getTargetDir(target);
        if (StorageHelper.isScopedStorage()) {
            storageDir = StorageHelper.getAlbumDir(context);
        }
        String tmpFileName = URLUtil.guessFileName(source, "", "");
        if (TextUtil.isEmpty(tmpFileName)) {
            tmpFileName = StorageHelper.createFileName(null);
        }

        return storageDir + tmpFileName;
    }

    public static void scanMediaFile(Context context, Uri fileUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Reads in 8 KiB chunks until `read` returns zero or -1; neither stream is closed here, so
     * callers close both.
     */
    private static void copyStream(InputStream fileInput, OutputStream output) throws IOException {
        int byteReaded;
        byte[] buffer = new byte[8192];
        while ((byteReaded = fileInput.read(buffer)) > 0) {
            output.write(buffer, 0, byteReaded);
        }
    }

    private void downloadFile(String source, String target, UZModuleContext moduleContext) {
        HttpDownload request = new HttpDownload(source);
        // Resume is allowed, and the save path's parent directory is also given as the default
        // location.
        request.setAllowResume(true);

        final String savePath = resolveSavePath(source, target, moduleContext.getContext());
        request.setSavePath(savePath);
        request.setDefaultSavePath((new File(savePath)).getParent());

        request.addCallback(new RequestCallback() {
            @Override
            public void onFinish(HttpResult result) {
                File downloadedFile = new File(savePath);

                boolean boolRet = result.success();
                String resultDes = result.getDes();

                if (result.success()) {
                    try {
                        // Only a ".bin" name with a known response type is renamed: the last three
                        // characters are swapped for the extension `MimeTypeUtil` returns, and the
                        // renamed file is what gets published.
                        if (savePath.endsWith("bin") && result.contentType != null) {
                            String extension = MimeTypeUtil.getExtension(result.contentType);
                            if (extension != null) {
                                String newFileName = savePath.substring(0, savePath.length() - 3) + extension;
                                downloadedFile = new File(newFileName);
                                File srcFile = new File(savePath);
                                srcFile.renameTo(downloadedFile);
                            }
                        }

                        //下载文件保存至系统相册
                        if (StorageHelper.isScopedStorage()) {
                            boolRet = insertIntoMediaStore(
                                    moduleContext.getContext(), downloadedFile.getAbsolutePath(), result.contentType);
                            if (!boolRet) {
                                resultDes = "push to system album abort.";
                            }
                        }
                    } catch (Exception e) {
                        // Any exception here overrides the HTTP success and its message is
                        // reported instead.
                        e.printStackTrace();
                        boolRet = false;
                        resultDes = e.getMessage();
                    }
                }

                notifyResult(boolRet, resultDes, downloadedFile, moduleContext);
            }
        });

        APICloudHttpClient.instance().download(request);
    }

    private void notifyResult(boolean boolRet, String resultDes, File file, UZModuleContext moduleContext) {
        try {
            // A scan is only broadcast for successful non-scoped saves; MediaStore inserts need
            // none. Scan errors are swallowed so the result callback still fires.
            if (boolRet && !StorageHelper.isScopedStorage()) {
                Uri uri = Uri.fromFile(file);
                scanMediaFile(moduleContext.getContext(), uri);
            }
        } catch (Exception ignored) {
        }

        JsonBuilder ret = new JsonBuilder();
        ret.put("status", boolRet);
        ret.put("msg", resultDes);
        moduleContext.success(ret.toJson(), true);
    }

    /**
     * @param local  本地文件路径;
     * @param target 标识路径;
     */
    private void saveLocalFile(String local, String target, UZModuleContext context) {
        // Under scoped storage the local file is inserted directly into MediaStore and no copy is
        // made under the target directory.
        if (StorageHelper.isScopedStorage()) {
            File file = new File(local);
            String mimeType = MimeTypeUtil.getMimeType(local);
            boolean ok = insertIntoMediaStore(context.getContext(), local, mimeType);
            String msg = "success";
            if (!ok) {
                msg = "push to system album abort.";
            }
            notifyResult(ok, msg, file, context);
            return;
        }

        boolean success = true;
        String saveTip = "success";
        String storePath = resolveSavePath(local, target, context.getContext());
        InputStream in = null;
        try {
            in = FileUtil.openInputStream(local);
        } catch (Exception ignored) {
        }
        File savedFile = null;
        FileOutputStream out = null;
        // An unopenable source is reported as "file not found" with a null file, which
        // `notifyResult` never scans because the status is false.
        if (in == null) {
            success = false;
            saveTip = "file not found";
        } else {
            try {
                savedFile = new File(storePath);
                // Opened with append set to false, so an existing file at the resolved path is
                // overwritten.
                out = new FileOutputStream(savedFile, false);
                copyStream(in, out);
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
                saveTip = e.getMessage();
            } finally {
                FileUtil.closeQuietly(in);
                FileUtil.closeQuietly(out);
            }
        }
        notifyResult(success, saveTip, savedFile, context);
    }

    private static boolean insertIntoMediaStore(Context context, String source, String mimeType) {
        // Any MIME type not containing "video", including null, goes to the image collection. The
        // collection is external when storage is mounted, otherwise internal.
        boolean isVideo = mimeType != null && mimeType.contains("video");
        boolean hasSdcard = StorageHelper.getStorageState().equals(Environment.MEDIA_MOUNTED);
        Uri collection;
        if (hasSdcard) {
            collection = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            collection = isVideo ? MediaStore.Video.Media.INTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }
        ContentValues values = isVideo ? videoValues(context, source, mimeType) : imageValues(context, source, mimeType);
        ContentResolver resolver = context.getContentResolver();
        Uri insertUri = null;
        try {
            // MediaStore rejects a MIME type that does not fit the collection, such as text/plain.
            insertUri = resolver.insert(collection, values);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (insertUri != null) {
            OutputStream out = null;
            InputStream fis = null;
            boolean hasError = false;
            try {
                out = resolver.openOutputStream(insertUri);
                fis = FileUtil.openInputStream(source);
                copyStream(fis, out);
                // Once the bytes are written, the values are cleared and only `IS_PENDING` = 0 is
                // updated, which publishes the entry.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(insertUri, values, null, null);
            } catch (Exception e) {
                hasError = true;
                // A failed copy or update deletes the inserted row, so no partial entry stays in
                // the collection.
                context.getContentResolver().delete(insertUri, null, null);
                e.printStackTrace();
            } finally {
                FileUtil.closeQuietly(out);
                FileUtil.closeQuietly(fis);
            }
            if (hasError) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The `IS_PENDING` flag of 1 keeps the entry hidden until `insertIntoMediaStore` clears it.
     * The entry is placed under the album root's "Camera" folder, and all three dates use the same
     * millisecond timestamp.
     */
    private static ContentValues imageValues(Context context, String source, String mimeType) {
        long timeMills = System.currentTimeMillis();
        String name = URLUtil.guessFileName(source, null, mimeType);
        String albumPath = StorageHelper.ALBUM_ROOT + File.separator + "Camera";

        //构建保存图像的MediaStore数据
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, albumPath);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        values.put(MediaStore.Images.Media.DATE_TAKEN, timeMills);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, timeMills);
        values.put(MediaStore.Images.Media.DATE_ADDED, timeMills);
        return values;
    }

    /**
     * Builds the same kind of record as `imageValues` for the video collection. It adds `TITLE`
     * and does not set `IS_PENDING`.
     */
    private static ContentValues videoValues(Context context, String source, String mimeType) {
        long timeMills = System.currentTimeMillis();
        String name = URLUtil.guessFileName(source, null, mimeType);
        String videoPath = StorageHelper.ALBUM_ROOT + File.separator + "Camera";

        //构建保存视频的MediaStore数据
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.RELATIVE_PATH, videoPath);
        values.put(MediaStore.Video.Media.TITLE, name);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Video.Media.DATE_TAKEN, timeMills);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, timeMills);
        values.put(MediaStore.Video.Media.DATE_ADDED, timeMills);
        return values;
    }

    @Override
    public void run() {
        // The "http" prefix also matches "https" sources.
        if (source.startsWith("http")) {
            downloadFile(source, target, this.moduleContext);
        } else {
            saveLocalFile(source, target, this.moduleContext);
        }
    }

}

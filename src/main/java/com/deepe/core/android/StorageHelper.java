package com.deepe.core.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.deepe.base.device.DeviceInfo;
import com.deepe.core.util.TextUtil;

import java.io.File;

public class StorageHelper {

    public static final String ALBUM_ROOT = Environment.DIRECTORY_DCIM;

    public static String getStorageState() {
        return Environment.getExternalStorageState();
    }

    /**
     * @return the external storage directory, with a trailing separator
     */
    public static String getExternalRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    /**
     * True when the app may not write shared storage and must keep to its own files dir.
     */
    public static boolean useAppFilesDir(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isScopedStorage() {
        // Scoped is exactly the negation of legacy, so any change to DeviceInfo flips both
        // answers.
        return !DeviceInfo.isLegacyStorage();
    }

    /**
     * @param target the folder to save into; empty means the camera folder of the album
     * @return that folder, created when missing, with a trailing separator
     */
    public static String getTargetDir(String target) {
        if (TextUtil.isEmpty(target)) {
            // With the root /storage/emulated/0/ this gives /storage/emulated/0/DCIM/Camera.
            target = getExternalRoot() + ALBUM_ROOT + File.separator + "Camera";
        }
        // A target that already exists is returned as it is.
        return makeDir(new File(target));
    }

    /**
     * @return the app's own pictures folder, created when missing, with a trailing separator
     */
    public static String getAlbumDir(Context context) {
        return makeDir(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * @param suffix the extension without the dot; null gives "bin"
     */
    public static String createFileName(String suffix) {
        // The name is the current time in milliseconds, such as 1700000000000.jpg, so two calls in
        // the same millisecond give the same name.
        return System.currentTimeMillis() + "." + (suffix != null ? suffix : "bin");
    }

    private static String makeDir(File dir) {
        // Missing parent folders are created as well.
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

}

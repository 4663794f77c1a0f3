package com.uzmap.pkg.uzapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The settings that the manifest's meta-data gives the app; loaded by the start.
 */
public class AppConfig {

    private static final String KEY_STORAGE_DIR_NAME = "storage_dir_name";

    private static String storageDirName;

    public static void load(Context context) throws PackageManager.NameNotFoundException {
        // metaData is null when the manifest has no meta-data at all, and then the name stays
        // unset.
        Bundle metaData = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // A later load overwrites the name, so a restart picks up changed meta-data.
        storageDirName = metaData != null ? metaData.getString(KEY_STORAGE_DIR_NAME) : null;
    }

    /**
     * @return the storage directory name, null or empty when none is set
     */
    public static String getStorageDirName() {
        return storageDirName;
    }

}

/*
 * Starts the app in a fixed order: the environment, then the manifest settings, then mount
 * monitoring, and the file system last.
 */
package com.uzmap.pkg.uzapp;

import android.app.Application;
import android.content.pm.PackageManager;

import com.deepe.core.storage.MountMonitor;
import com.uzmap.pkg.uzcore.AppEnvironment;
import com.uzmap.pkg.uzcore.storage.AppFileSystem;

/**
 * The start: sets up the environment, the settings and the storage.
 */
public class UZApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppEnvironment.init(this);
        try {
            AppConfig.load(this);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so a failure here aborts the start
            // unchecked.
            throw new IllegalStateException(e);
        }
        // Registering records the application, so MountMonitor.isDisabled reports false for this
        // app from here on.
        MountMonitor.getInstance().register(this);
        AppFileSystem.init(this);
    }

}

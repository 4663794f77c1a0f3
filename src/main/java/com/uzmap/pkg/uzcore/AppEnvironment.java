package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * The app's environment, created by the start.
 */
public class AppEnvironment {

    private static AppEnvironment instance;

    private final Context context;

    private AppEnvironment(Context context) {
        // The application context is kept, so an Activity that is handed in is not held.
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        // A second init replaces the instance, and the start calls init on every onCreate.
        instance = new AppEnvironment(context);
    }

    public static AppEnvironment getInstance() {
        // Any use before the start's init fails here instead of with a null.
        if (instance == null) {
            throw new RuntimeException("APP Environment not initialize!");
        }
        return instance;
    }

    /**
     * @return the app's internal files directory, without a trailing separator
     */
    public String getRootPath() {
        return context.getFilesDir().getAbsolutePath();
    }

}

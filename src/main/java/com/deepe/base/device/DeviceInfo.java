package com.deepe.base.device;

import android.os.Build;
import android.os.Environment;

public class DeviceInfo {

    /**
     * Legacy storage lets the app write the shared external storage by path: always before Q,
     * afterwards only while the system grants the legacy mode.
     */
    public static boolean isLegacyStorage() {
        // The left test short-circuits, so isExternalStorageLegacy, which exists only from Q on,
        // never runs on older systems.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy();
    }

}

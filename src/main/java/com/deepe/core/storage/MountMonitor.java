package com.deepe.core.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives the media mount broadcasts once the start has registered it, and hands them on to its
 * listeners.
 */
public class MountMonitor extends BroadcastReceiver {

    /**
     * The one receiver that the start registers and that isDisabled checks.
     */
    private static final MountMonitor INSTANCE = new MountMonitor();

    private final List<MountListener> listeners = new ArrayList<>();

    /**
     * The application this monitor is registered with; null until then.
     */
    private Context application;

    public static MountMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * True while the monitor is not registered with the context's application, so that listeners
     * would never be told.
     */
    public static boolean isDisabled(Context context) {
        // This compares identity against the stored application context, and the null held before
        // register never matches.
        return INSTANCE.application != context.getApplicationContext();
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry the volume as a file: URI, and a filter without this scheme would
        // match none of them.
        filter.addDataScheme("file");
        // This is set before registering, so isDisabled turns false by the time broadcasts can
        // arrive.
        application = context.getApplicationContext();
        application.registerReceiver(this, filter);
    }

    public synchronized void addListener(MountListener listener) {
        // Adding the same listener again is ignored, so it is told only once per broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Goes over a copy, because a listener may add itself again while it is told.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The filter requires a file: URI, so the data is present; its path is the mount point,
        // such as /mnt/usb.
        List<String> points = Collections.singletonList(intent.getData().getPath());
        // The filter admits only MOUNTED and UNMOUNTED, so anything else is the unmount.
        boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
        List<MountListener> copy;
        synchronized (this) {
            // The lock pairs with addListener, and the callbacks run after it is released.
            copy = new ArrayList<>(listeners);
        }
        for (MountListener listener : copy) {
            if (mounted) {
                listener.onMounted(0, points);
            } else {
                listener.onUnmounted(0, points);
            }
        }
    }

}

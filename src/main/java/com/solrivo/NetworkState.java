/*
 * Answers network questions from static methods, using an application context stored by init.
 * Until init runs, every check returns false, because getActiveNetwork then gives null.
 */
package com.solrivo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the network may be used for the audio cache. The callers pass no context, so the
 * application context is kept from the first component that starts.
 */
public final class NetworkState {
    private static Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        // Only the application context is kept, so no activity passed in here stays referenced.
        appContext = context.getApplicationContext();
    }

    /**
     * True while a network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Cached copies are kept in use while the device is on Wi-Fi.
     */
    public static boolean isCachingEnabled() {
        NetworkInfo info = getActiveNetwork();
        // A connected mobile network gives false here, while isAvailable gives true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Queued downloads may start whenever a network is connected.
     */
    public static boolean isDownloadAllowed() {
        // The same test as isAvailable: any connected network allows downloads.
        return isAvailable();
    }

    /**
     * Null when init has not run, when the system service is missing, or when no network is
     * active.
     */
    private static NetworkInfo getActiveNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}

/*
 * Answers whether any network is connected, whether it is Wi-Fi, and whether external storage is
 * mounted. The network checks use the Context stored by init and give false until init has run.
 */
package com.mivorio.dev804224.app927803;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks. They take no Context, so the application Context is kept here
 * (set by MivorioApplication).
 */
public final class NetworkState {
    private static Context appContext;

    private NetworkState() {
    }

    /**
     * Only the application Context is kept, so an Activity passed in is not held by this static
     * field.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network, and the callers below count null
        // as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Any network is connected.
     */
    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

package com.torvevio.koria2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the application's active network is up, and whether it may be used for downloads
 * that the user did not ask for right now (not metered).
 */
public class ConnectivityChecker {

    static boolean isConnected() {
        ConnectivityManager manager = getManager();
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    static boolean canAutoDownload() {
        return isConnected() && !getManager().isActiveNetworkMetered();
    }

    /** Callers pass no Context, so the application's one is taken from the running process. */
    private static ConnectivityManager getManager() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

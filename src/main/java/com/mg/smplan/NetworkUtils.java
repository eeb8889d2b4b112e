package com.mg.smplan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network connectivity helper class
 */
class NetworkUtils {

    /**
     * Check network connection
     * @param context Context
     * @return True - if the active network is connected
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as not connected.
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;

        // Only the CONNECTED state counts, so a network that is still CONNECTING returns false.
        return activeNetwork != null && (activeNetwork.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * Check wifi connection
     * @param context Context
     * @return True - if device connected to wifi network
     */
    public static boolean isWifiConnected(Context context) {

        ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager != null ? connManager.getActiveNetworkInfo() : null;

        // Only the active network is checked. Wi-Fi that is up but not active returns false, and
        // so does a connected non-Wi-Fi network.
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

package com.zennolio.ekonomi.sabyan.el.oum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, read through the application context.
 */
public class NetworkUtils {

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isWifiConnected() {
        return isActiveNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True when downloads may use the active network even if it is mobile data: it is connected
     * Wi-Fi or connected mobile data.
     */
    public static boolean isMobileAllowed() {
        return isWifiConnected() || isActiveNetwork(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isActiveNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == type;
    }
}

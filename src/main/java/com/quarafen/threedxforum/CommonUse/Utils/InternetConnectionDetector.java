/*
 * Reports whether the device currently has a connected network.
 */
package com.quarafen.threedxforum.CommonUse.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetConnectionDetector {

    private final Context context;

    public InternetConnectionDetector(Context context) {
        this.context = context;
    }

    /**
     * False when the service is unavailable or no network is active; true only when the active one
     * is connected.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

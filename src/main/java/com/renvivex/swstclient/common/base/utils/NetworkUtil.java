package com.renvivex.swstclient.common.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.renvivex.log.loglib.XLog;

/**
 * Watches the default network and, with debugging on, logs each change.
 */
public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    private static ConnectivityManager connectivityManager;
    private static volatile boolean debugEnabled;

    private static final ConnectivityManager.NetworkCallback CALLBACK = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            if (debugEnabled) {
                XLog.debug(TAG, "network available: " + network);
            }
        }

        @Override
        public void onLost(Network network) {
            if (debugEnabled) {
                XLog.debug(TAG, "network lost: " + network);
            }
        }
    };

    public static void init(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerDefaultNetworkCallback(CALLBACK);
        }
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void release() {
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(CALLBACK);
            connectivityManager = null;
        }
    }
}

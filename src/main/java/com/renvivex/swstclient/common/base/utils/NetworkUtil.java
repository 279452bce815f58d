/*
 * Registers one shared listener with NetworkStateManager on init and removes that same instance on
 * release. Its three callbacks only write a debug line, and only while setDebugEnabled has turned
 * debugging on.
 */
package com.renvivex.swstclient.common.base.utils;

import android.content.Context;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.network.NetworkStateManager;

/**
 * Listens to the network state manager and, with debugging on, logs each change.
 */
public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    /**
     * Volatile, so a change made by setDebugEnabled on one thread is seen by callbacks running on
     * another.
     */
    private static volatile boolean debugEnabled;

    private static final NetworkStateManager.NetworkStateListener LISTENER = new NetworkStateManager.NetworkStateListener() {
        @Override
        public void onNetworkUnavailable() {
            log("network lost");
        }

        @Override
        public void onNetworkChanged(NetworkStateManager.NetworkState oldState, NetworkStateManager.NetworkState newState) {
            log("network changed");
        }

        @Override
        public void onNetworkAvailable(NetworkStateManager.NetworkState state) {
            log("network available");
        }
    };

    private static void log(String message) {
        if (debugEnabled) {
            XLog.debug(TAG, message);
        }
    }

    public static void init(Context context) {
        NetworkStateManager.addListener(LISTENER);
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * The same static instance that was given to addListener is passed here, so it is the
     * registration init made that gets removed.
     */
    public static void release() {
        NetworkStateManager.removeListener(LISTENER);
    }
}

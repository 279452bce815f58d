/*
 * Turns Wi-Fi network-state broadcasts into connected or disconnected callbacks for one registered
 * listener, dropping repeats. onReceive acts only on NETWORK_STATE_CHANGED_ACTION, reads its
 * NetworkInfo extra and uses two flags so that each state is reported once until the opposite
 * state arrives. Other states, such as CONNECTING, change nothing. When no listener is set, the
 * flags still update, so transitions seen during that time are not reported later.
 */
package com.renvivex.swstclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.renvivex.log.loglib.XLog;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "Fun-System";

    /**
     * Both flags start true, so the first CONNECTED or DISCONNECTED received is reported.
     */
    private boolean needConnectNotify = true;
    private boolean needDisconnectNotify = true;
    private OnNetworkStateChangeListener listener;

    private void notifyConnectionState(boolean connected) {
        if (listener != null) {
            listener.onNetworkStateChanged(connected);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        XLog.debug(TAG, "NetworkStateChangeReceiver receive action: " + intent.toString());
        String action = intent.getAction();
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            XLog.debug(TAG, "current network info: " + networkInfo.toString());
            // Notify each state only once until the opposite state has been seen
            if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                needConnectNotify = true;
                if (needDisconnectNotify) {
                    notifyConnectionState(false);
                    needDisconnectNotify = false;
                }
            } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                needDisconnectNotify = true;
                if (needConnectNotify) {
                    notifyConnectionState(true);
                    needConnectNotify = false;
                }
            }
        }
    }

    public void setOnNetworkStateChangeListener(OnNetworkStateChangeListener listener) {
        this.listener = listener;
    }

    public interface OnNetworkStateChangeListener {
        void onNetworkStateChanged(boolean connected);
    }
}

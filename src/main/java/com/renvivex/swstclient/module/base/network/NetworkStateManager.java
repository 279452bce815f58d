/*
 * All state is static, shared by the system callback thread and callers of getState. onAvailable
 * swaps in a fresh connected state and picks changed or available per listener. onLost swaps in a
 * disconnected state. onCapabilitiesChanged fills transport and Wi-Fi identity into the current
 * object in place, without notifying anyone. Removing listeners never unregisters the callback.
 */
package com.renvivex.swstclient.module.base.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.util.NetworkInfoCollector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.AppContext;

/**
 * Watches the default network through ConnectivityManager and tells its listeners when it goes,
 * comes, or changes. The system callback is registered with the first listener.
 */
public class NetworkStateManager {

    private static final String TAG = "NetworkStateManager";

    /**
     * Copy-on-write, so listeners added or removed during a callback loop cause no error; each
     * loop walks a snapshot.
     */
    private static final List<NetworkStateListener> listeners = new CopyOnWriteArrayList<>();
    private static NetworkState currentState;
    private static boolean registered;

    public interface NetworkStateListener {
        void onNetworkUnavailable();

        void onNetworkChanged(NetworkState oldState, NetworkState newState);

        void onNetworkAvailable(NetworkState state);
    }

    public static class NetworkState {
        public boolean connected;
        public boolean wifi;
        public boolean ethernet;
        public String ssid;
        public String bssid;

        /**
         * Names the network: ethernet, else the Wi-Fi's BSSID, falling back to its SSID.
         */
        public String networkId() {
            // Ethernet wins even if Wi-Fi is also set. With bssid null and ssid "Home" this gives
            // "wifi:Home"; with both null, "wifi:null".
            return ethernet ? "ethernet" : "wifi:" + (bssid != null ? bssid : ssid);
        }
    }

    private static final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            NetworkState oldState = currentState;
            // Starts with wifi and ethernet false and ssid null, so listeners notified here see
            // those unset until onCapabilitiesChanged fills them.
            NetworkState newState = new NetworkState();
            newState.connected = true;
            currentState = newState;
            for (NetworkStateListener listener : listeners) {
                // After onLost the old state is not connected, giving available. A new default
                // network arriving with no loss in between gives changed.
                if (oldState != null && oldState.connected) {
                    listener.onNetworkChanged(oldState, newState);
                } else {
                    listener.onNetworkAvailable(newState);
                }
            }
        }

        @Override
        public void onLost(Network network) {
            NetworkState newState = new NetworkState();
            // After a loss getState returns this disconnected object, not null.
            currentState = newState;
            for (NetworkStateListener listener : listeners) {
                listener.onNetworkUnavailable();
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            XLog.debug(TAG, "onCapabilitiesChanged: " + capabilities);
            NetworkState state = currentState;
            // Null only before the first onAvailable; capabilities arriving then are dropped.
            // Otherwise this mutates the same object listeners received.
            if (state != null) {
                state.wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                state.ethernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                NetworkInfoCollector.NetworkInfo info = new NetworkInfoCollector(AppContext.getInstance().getContext()).collect();
                state.ssid = info.ssid;
                state.bssid = info.bssid;
            }
        }
    };

    /**
     * The current network as last reported; null before the first report.
     */
    public static NetworkState getState() {
        return currentState;
    }

    public static void addListener(NetworkStateListener listener) {
        // The list accepts duplicates, so a listener added twice hears each event twice.
        listeners.add(listener);
        register();
    }

    public static void removeListener(NetworkStateListener listener) {
        listeners.remove(listener);
    }

    private static synchronized void register() {
        Context context = AppContext.getInstance().getContext();
        // With no context it returns without marking registered, so the next addListener tries
        // again.
        if (registered || context == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            manager.registerDefaultNetworkCallback(callback);
            // Set only after success, so a throwing registration is retried by a later
            // addListener.
            registered = true;
        } catch (RuntimeException e) {
            XLog.errorWithThrowable(TAG, "registerDefaultNetworkCallback", e);
        }
    }
}

/*
 * collect reads the active network's transport and the Wi-Fi connection info into a fresh
 * NetworkInfo on each call. When the active network is ethernet, ssid and bssid stay null;
 * otherwise they come from the Wi-Fi info.
 */
package com.renvivex.swstclient.module.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads which network the device is on now: the Wi-Fi's SSID and BSSID, or ethernet.
 */
public class NetworkInfoCollector {

    /**
     * The placeholder Android returns when the SSID cannot be read; it is left out, so ssid stays
     * null in that case.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    public static class NetworkInfo {
        public String ssid;
        public String bssid;
        public boolean ethernet;
    }

    private final Context context;

    public NetworkInfoCollector(Context context) {
        // The application context keeps the collector from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public NetworkInfo collect() {
        NetworkInfo info = new NetworkInfo();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivity == null ? null
                : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        info.ethernet = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi == null ? null : wifi.getConnectionInfo();
        if (wifiInfo != null && !info.ethernet) {
            String ssid = wifiInfo.getSSID();
            if (ssid != null && !UNKNOWN_SSID.equals(ssid)) {
                // Android wraps a UTF-8 SSID in double quotes, so "\"Home\"" becomes "Home".
                info.ssid = ssid.replace("\"", "");
            }
            info.bssid = wifiInfo.getBSSID();
        }
        return info;
    }
}

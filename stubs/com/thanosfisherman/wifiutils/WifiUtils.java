// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils, not served by the registries): checks the phone's current Wi-Fi connection through WifiManager.
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class WifiUtils {

    private final WifiManager wifiManager;

    private WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    /**
     * Whether the phone is connected to the Wi-Fi network named ssid.
     */
    public boolean isWifiConnected(String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getSupplicantState() == SupplicantState.COMPLETED
                && ("\"" + ssid + "\"").equals(info.getSSID());
    }
}

package com.renvivex.swstclient.module.base.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Wi-Fi 6 (802.11ax) checks from the WifiManager.
 */
public class WifiUtils {

    /**
     * Whether this device's Wi-Fi supports 802.11ax (known from Android 11 on).
     */
    public static boolean isWifi6Supported(Context context) {
        WifiManager wifi = wifiManager(context);
        // isWifiStandardSupported exists only from API 30 (R). The SDK check comes first, so older
        // devices get false without calling it.
        return wifi != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && wifi.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AX);
    }

    /**
     * A readable account of the check: the API level, the device's support and the standard,
     * band and link speed of the current connection.
     */
    public static String getWifi6Details(Context context) {
        StringBuilder details = new StringBuilder("API level: ").append(Build.VERSION.SDK_INT);
        details.append("\nDevice supports 802.11ax: ").append(isWifi6Supported(context));
        WifiManager wifi = wifiManager(context);
        // A missing WifiManager is reported the same way as no connection.
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        if (info == null) {
            return details.append("\nNot connected to Wi-Fi").toString();
        }
        // getWifiStandard() is also API 30 and up; below that the standard line is left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Any other standard is shown as its raw ScanResult constant.
            details.append("\nConnection standard: ").append(info.getWifiStandard() == ScanResult.WIFI_STANDARD_11AX
                    ? "802.11ax" : String.valueOf(info.getWifiStandard()));
        }
        details.append("\nFrequency: ").append(info.getFrequency()).append(" MHz");
        details.append("\nLink speed: ").append(info.getLinkSpeed()).append(" Mbps");
        return details.toString();
    }

    private static WifiManager wifiManager(Context context) {
        // The system service is taken from the application context, so it is not tied to the
        // calling activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}

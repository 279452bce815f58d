package com.renvivex.swstclient.module.base.util;

import com.renvivex.commons.utils.MD5Utils;
import com.renvivex.log.loglib.XLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Addresses of this device.
 */
public class IpUtils {

    private static final String TAG = "IpUtils";

    /**
     * The first IPv4 address of an interface that is up and not loopback, preferring a private
     * (LAN) address; "" when there is none.
     */
    public static String getLocalIp() {
        // The first non-private IPv4 address seen, returned if no private one turns up.
        String any = "";
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        // A site-local address (10/8, 172.16/12, 192.168/16) ends the search at
                        // once.
                        if (address.isSiteLocalAddress()) {
                            return address.getHostAddress();
                        }
                        if (any.isEmpty()) {
                            any = address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            XLog.error(TAG, "getLocalIp " + e);
        }
        return any;
    }

    /**
     * A stable id for a media item: the MD5 hex of its content Uri.
     */
    public static String generateId(String uri) {
        return MD5Utils.toMd5(uri);
    }

    /**
     * A photo's key: the MD5 hex of its name.
     */
    public static String toKey(String name) {
        return MD5Utils.toMd5(name);
    }

    /**
     * Upper-case hex, two characters a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff keeps a negative byte to two digits: byte -1 gives "FF".
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // An odd length drops the last character, and a non-hex pair throws NumberFormatException.
        // For example, "0aFF" gives {10, -1}.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

package com.renvivex.swstclient.module.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on first use and kept in the app's preferences, so it stays the same for this
 * installation.
 */
public class DeviceUuidUtil {

    private static final String PREFS = "device_uuid";
    private static final String KEY_UUID = "uuid";

    /**
     * Synchronized, so two first calls cannot make two different ids. apply writes to disk later,
     * but the in-memory preferences return the new id at once.
     */
    public static synchronized String getDeviceUuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}

/*
 * Reads and writes booleans in one private preferences file, opened through the context that
 * AppContext holds, so AppContext must be set up before any call. Writes use apply and are saved
 * in the background.
 */
package com.renvivex.swstclient.module.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.AppContext;

/**
 * The app's own small settings (notices shown, debug and monitoring switches), kept across starts.
 */
public class SettingsStore {

    private static final String PREFS = "settings_store";

    private static SharedPreferences preferences() {
        return AppContext.getInstance().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}

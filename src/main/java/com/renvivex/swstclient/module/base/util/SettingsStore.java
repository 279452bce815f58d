package com.renvivex.swstclient.module.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.AppContext;

/**
 * The app's own switches (debug and monitoring options), kept in its preferences.
 */
public class SettingsStore {

    private static final String PREFS = "settings";

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    private static SharedPreferences preferences() {
        return AppContext.getInstance().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

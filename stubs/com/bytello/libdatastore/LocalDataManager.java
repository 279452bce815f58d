// Stand-in for the maker's data-store library (com.bytello.libdatastore, not served by the
// registries here): the app's local key-value data, kept in the app's shared preferences.
package com.bytello.libdatastore;

import android.content.Context;

import app.AppContext;

public class LocalDataManager {

    public static final LocalDataManager INSTANCE = new LocalDataManager();

    private static final String PREFS = "local_data";

    public int readInt(String key, int defaultValue) {
        return AppContext.getInstance().getContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
}

package com.renvivex.swstclient.util;

import android.content.Context;

import app.AppContext;

/**
 * Sets up the app's utility helpers, which reach the application context through {@link AppContext}.
 */
public class UtilManager {

    /**
     * Created eagerly. init must run before any helper reaches the context through AppContext.
     */
    private static final UtilManager INSTANCE = new UtilManager();

    public static UtilManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        AppContext.init(context);
    }
}

package com.renvivex.swstclient.module.base.serviceloader;

import android.content.Context;

/**
 * Holds the context that the loaded SDK services run in; set once by the SDK launcher at start.
 */
public class ServiceLoaderHelper {

    private static final ServiceLoaderHelper INSTANCE = new ServiceLoaderHelper();

    private Context context;

    public static ServiceLoaderHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application context rather than the one passed, so an activity passed here is
        // not held after it ends.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        // Null until init runs.
        return context;
    }
}

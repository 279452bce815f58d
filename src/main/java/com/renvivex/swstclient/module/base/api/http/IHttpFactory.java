package com.renvivex.swstclient.module.base.api.http;

import android.content.Context;

/**
 * Keeps the phone's local HTTP servers, one per name (the screen that serves files).
 */
public interface IHttpFactory {

    void init(Context context);

    /**
     * Servers are kept per activityName, so every call with the same name refers to the same
     * server.
     */
    IHttpServer getServer(String activityName);

    IHttpServer obtainServer(String activityName);

    void releaseServer(String activityName);

    void stopServer(String activityName);

    void startServer(String activityName);

    boolean isServerAlive(String activityName);

    void release();
}

/*
 * Keeps one local HTTP file server for each activity name. obtainServer creates a server lazily
 * and reuses it for later calls. Start, stop and liveness calls look the server up by name and do
 * nothing, or report false, for unknown names. releaseServer reports usage, stops the server and
 * drops it, so the next obtainServer builds a fresh one. The map has no locking of its own.
 */
package com.renvivex.swstclient.http;

import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.renvivex.swstclient.module.base.api.http.IHttpFactory;
import com.renvivex.swstclient.module.base.api.http.IHttpServer;
import com.renvivex.swstclient.module.base.util.EventTracker;

import java.io.IOException;
import java.util.HashMap;

/**
 * http连接的工厂类，按id管理不同连接的http server
 */
@Route(path = "/main/httpFactory")
public class HttpFactory implements IHttpFactory {
    private HashMap<String, IHttpServer> servers = new HashMap<>();

    /**
     * Only the exact name "AVActivity/server" records the media running-time event.
     */
    private void reportAvActivityUsage(String activityName) {
        if ("AVActivity/server".equals(activityName)) {
            EventTracker.track("client_media_running_time");
        }
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public IHttpServer getServer(String activityName) {
        return servers.get(activityName);
    }

    @Override
    public IHttpServer obtainServer(String activityName) {
        IHttpServer ret = getServer(activityName);
        if (ret == null) {
            // The new server takes its port from ServerPortProvider when it is constructed.
            ret = new NanoHttpFileServer();
            servers.put(activityName, ret);
        }
        return ret;
    }

    @Override
    public void releaseServer(String activityName) {
        reportAvActivityUsage(activityName);
        stopServer(activityName);
        // Removal happens after stopping, so the server is shut down before its entry goes away.
        servers.remove(activityName);
    }

    @Override
    public void stopServer(String activityName) {
        IHttpServer ret = getServer(activityName);
        if (ret != null) {
            ret.stopServer();
        }
    }

    @Override
    public void startServer(String activityName) {
        IHttpServer ret = getServer(activityName);
        if (ret != null) {
            try {
                // An IOException from start, such as a failed bind, is printed and swallowed.
                // Callers can check isServerAlive to see the outcome.
                ret.start();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isServerAlive(String activityName) {
        IHttpServer ret = getServer(activityName);
        if (ret != null) {
            return ret.isAlive();
        }
        return false;
    }

    @Override
    public void release() {
        // Drops every entry without calling stopServer on the servers.
        servers.clear();
    }
}

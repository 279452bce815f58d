/*
 * Client-reported change of its web app state, pairing one of three status codes with the app and
 * session ids it concerns.
 */
package com.renvivex.easiair.protocol.sharedwebapp;

import com.renvivex.easiair.protocol.Message;

/**
 * 客户端自定义的状态变化
 */
public class ClientWebAppStatusChange extends Message {
    public static final int STATUS_ENTER = 1;
    public static final int STATUS_LEAVE = 2;
    public static final int STATUS_BACKGROUND = 3;
    /**
     * Defaults to 0, which matches none of STATUS_ENTER, STATUS_LEAVE or STATUS_BACKGROUND, until
     * setStatus is called.
     */
    private int status;
    private String appId;
    private String sessionId;

    public ClientWebAppStatusChange() {
    }

    public String getAppId() {
        return appId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

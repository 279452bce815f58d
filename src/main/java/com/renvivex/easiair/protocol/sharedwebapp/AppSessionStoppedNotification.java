/*
 * Notification that a shared web app session has ended, naming the session and its app by id.
 */
package com.renvivex.easiair.protocol.sharedwebapp;

import com.renvivex.easiair.protocol.Message;

public class AppSessionStoppedNotification extends Message {
    private String sessionId;
    private String appId;

    /**
     * Both ids stay null until set.
     */
    public AppSessionStoppedNotification() {
    }

    public String getAppId() {
        return this.appId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}

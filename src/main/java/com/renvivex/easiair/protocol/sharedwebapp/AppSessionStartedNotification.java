/*
 * Notification that a shared web app session has begun. It pairs the app's identity, name, icon
 * and URL with the session id and start time. Two flags cover multi-client support and
 * auto-starting the app when the session starts. It is a plain holder filled through its setters.
 */
package com.renvivex.easiair.protocol.sharedwebapp;

import com.renvivex.easiair.protocol.Message;

public class AppSessionStartedNotification extends Message {
    private String appId;
    private String sessionId;
    /**
     * Stored as a raw long, with no unit or conversion applied by this class.
     */
    private long startTime;
    private String appName;
    private String icon;
    private String url;
    private boolean multiClientSupported;
    private boolean autoStartAppOnSessionStart;

    /**
     * Leaves every string null, startTime at zero and both flags false until the setters fill
     * them.
     */
    public AppSessionStartedNotification() {
    }

    public String getAppId() {
        return this.appId;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isAutoStartAppOnSessionStart() {
        return this.autoStartAppOnSessionStart;
    }

    public boolean isMultiClientSupported() {
        return this.multiClientSupported;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAutoStartAppOnSessionStart(boolean autoStartAppOnSessionStart) {
        this.autoStartAppOnSessionStart = autoStartAppOnSessionStart;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setMultiClientSupported(boolean multiClientSupported) {
        this.multiClientSupported = multiClientSupported;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

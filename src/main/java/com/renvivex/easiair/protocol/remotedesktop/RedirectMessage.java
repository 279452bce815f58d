/*
 * Holds a reason code and the video address and port the client is to move to, each set and read
 * without checks.
 */
package com.renvivex.easiair.protocol.remotedesktop;

import com.renvivex.easiair.protocol.Message;

/**
 * Sends the client to another video address.
 */
public class RedirectMessage extends Message {

    private int reason;

    /**
     * Kept as text exactly as given; nothing here parses or validates the address, and it stays
     * null when unset.
     */
    private String videoIp;

    private int videoPort;

    public void setReason(int reason) {
        this.reason = reason;
    }

    public void setVideoIp(String videoIp) {
        this.videoIp = videoIp;
    }

    public void setVideoPort(int videoPort) {
        this.videoPort = videoPort;
    }

    public int getReason() {
        return reason;
    }

    public String getVideoIp() {
        return videoIp;
    }

    public int getVideoPort() {
        return videoPort;
    }
}

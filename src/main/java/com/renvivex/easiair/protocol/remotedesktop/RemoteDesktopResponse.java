/*
 * Holds the video endpoint and screen size from a desktop reply, each behind a plain getter and
 * setter. Nothing here checks the values, so an unset port or size reads as 0 and an unset IP
 * reads as null.
 */
package com.renvivex.easiair.protocol.remotedesktop;

import com.renvivex.easiair.protocol.BaseResponse;

/**
 * The receiver's answer to a desktop request: where its video comes from and its screen size.
 */
public class RemoteDesktopResponse extends BaseResponse {

    private String videoIp;

    private int videoPort;

    private int screenWidth;

    private int screenHeight;

    public void setVideoIp(String videoIp) {
        this.videoIp = videoIp;
    }

    public void setVideoPort(int videoPort) {
        this.videoPort = videoPort;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public String getVideoIp() {
        return videoIp;
    }

    public int getVideoPort() {
        return videoPort;
    }
}

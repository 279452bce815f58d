package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.BaseResponse;

/**
 * The receiver's answer to a screen-share request: on success, where to send the stream and the
 * frame size it wants.
 */
public class ScreenShareResponse extends BaseResponse {

    /**
     * Only meaningful on success; otherwise it keeps the default 0.
     */
    private int videoPort;

    /**
     * The receiver takes the stream over its CTCP transport too.
     */
    private boolean ctcp;

    /**
     * The frame size the receiver wants, which may differ from the screen size in the request.
     */
    private int width;

    private int height;

    public int getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(int videoPort) {
        this.videoPort = videoPort;
    }

    public boolean isCtcp() {
        return ctcp;
    }

    public void setCtcp(boolean ctcp) {
        this.ctcp = ctcp;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}

/*
 * Holds the preview's port, frame width and height, and a ctcp flag, each behind a plain getter
 * and setter with no checks. Unset ints read as 0 and the flag reads as false.
 */
package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

/**
 * The receiver asks for a low-resolution preview of the screen, sent to its port.
 */
public class ScreenPreviewRequest extends Message {

    /**
     * Stored and returned as given; nothing here checks that it is a usable port number.
     */
    private int port;

    private int width;

    private int height;

    private boolean ctcp;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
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

    public boolean isCtcp() {
        return ctcp;
    }

    public void setCtcp(boolean ctcp) {
        this.ctcp = ctcp;
    }
}

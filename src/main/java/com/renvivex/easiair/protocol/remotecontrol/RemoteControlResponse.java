package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.BaseResponse;

/**
 * The receiver's answer to a remote control request: the port to send control packets to and
 * whether touch is allowed.
 */
public class RemoteControlResponse extends BaseResponse {

    /**
     * Where the client sends its control packets once the request is accepted.
     */
    private int port;

    /**
     * Stored as an int; its allowed values are not checked here.
     */
    private int touchState;

    public int getPort() {
        return port;
    }

    public int getTouchState() {
        return touchState;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTouchState(int touchState) {
        this.touchState = touchState;
    }
}

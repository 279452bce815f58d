package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/**
 * Asks the receiver for remote control; requestType tells which kind.
 */
public class RemoteControlRequest extends Message {

    /**
     * The setter stores any int unchanged; no value is checked here.
     */
    private int requestType;

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getRequestType() {
        return requestType;
    }
}

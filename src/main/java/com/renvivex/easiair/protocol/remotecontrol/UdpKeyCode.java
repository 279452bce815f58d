package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/**
 * A key of the receiver (an Android key code, or -100 for its annotation) pressed (keyAction 0)
 * or released (1); timeStamp counts milliseconds from the start of the control session.
 */
public class UdpKeyCode extends Message {

    private int keyCode;

    private int keyAction;

    /**
     * An int of milliseconds wraps after 2^31 ms, about 24.8 days into a session.
     */
    private int timeStamp;

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public void setKeyAction(int keyAction) {
        this.keyAction = keyAction;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getKeyAction() {
        return keyAction;
    }
}

package com.renvivex.easiair.protocol.remotedesktop;

import com.renvivex.easiair.protocol.Message;

/**
 * Whether the mark bar is shown; 0 hides it.
 */
public class MarkStateMessage extends Message {

    /**
     * Stored as a byte, so values above 127 read back negative.
     */
    private byte state;

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }
}

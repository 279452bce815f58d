package com.renvivex.easiair.protocol.flexible;

/**
 * Flexible message 5: the receiver's control mode; 1 is advance mode.
 */
public class ControlModeMessage extends BaseFlexibleMessage {

    /**
     * Any value other than 1 means the receiver is not in advance mode.
     */
    private int mode;

    public int getMode() {
        return mode;
    }
}

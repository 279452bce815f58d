package com.renvivex.easiair.protocol.connect;

/**
 * One function a device uses on the receiver: its command type and its state.
 */
public class Function {

    private int type;

    private int state;

    /**
     * Has no setter, so only the payload fills it; it stays 0 when the payload omits it.
     */
    private int commandId;

    public int getCommandId() {
        return commandId;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }
}

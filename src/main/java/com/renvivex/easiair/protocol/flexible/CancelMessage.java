package com.renvivex.easiair.protocol.flexible;

/**
 * Flexible message 2: the receiver withdraws the command it sent as commandType/commandId.
 */
public class CancelMessage extends BaseFlexibleMessage {

    /**
     * Paired with commandId to name the withdrawn command; the setter-less fields are only read.
     */
    private int commandType;

    private int commandId;

    private int source;

    public int getCommandId() {
        return commandId;
    }

    public int getCommandType() {
        return commandType;
    }

    public int getSource() {
        return source;
    }
}

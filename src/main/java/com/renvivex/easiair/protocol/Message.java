package com.renvivex.easiair.protocol;

import java.io.Serializable;

/**
 * Base of every command message. The header fields travel both in the ShareMessage frame and,
 * with the subclass fields, in its JSON payload.
 */
public class Message implements Serializable {

    /**
     * Held as bytes like the frame header, so a type or id must fit in -128 to 127.
     */
    private byte commandType;

    private byte commandId;

    /**
     * Defaults to the current protocol version: a peer takes version 0 for the old protocol.
     */
    private byte version = (byte) ProtocolConstant.PROTOCOL_VERSION;

    /**
     * Fields absent from a JSON payload keep their defaults: 0 here, and the current protocol
     * version for version.
     */
    private int sequence;

    private long timestamp;

    public byte getCommandId() {
        return commandId;
    }

    public byte getCommandType() {
        return commandType;
    }

    public int getSequence() {
        return sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte getVersion() {
        return version;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public void setCommandType(byte commandType) {
        this.commandType = commandType;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    /**
     * Lists only the header fields; subclass fields are left out.
     */
    @Override
    public String toString() {
        // getClass() gives the subclass name, so a WindowSize prints as "WindowSize{...}".
        return getClass().getSimpleName() + "{" +
                "commandType=" + commandType +
                ", commandId=" + commandId +
                ", version=" + version +
                ", sequence=" + sequence +
                ", timestamp=" + timestamp +
                '}';
    }
}

/*
 * Describes one device in the grant messages: its identity, name, type, protocol version, device
 * version, keyboard support and the Function entries it uses. GrantedRequest holds an array of
 * these, and ReportRequest extends this class with a connected flag. deviceVersion and
 * supportKeyboard have getters but no setters here.
 */
package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * One device as the grant messages describe it: who it is and the functions it uses.
 */
public class BaseGranted extends Message {

    private String identity;

    private String name;

    private int type;

    private int protoVersion;

    private String deviceVersion;

    private boolean supportKeyboard;

    private Function[] functions;

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public Function[] getFunctions() {
        return functions;
    }

    public String getIdentity() {
        return identity;
    }

    public String getName() {
        return name;
    }

    public int getProtoVersion() {
        return protoVersion;
    }

    public int getType() {
        return type;
    }

    public boolean isSupportKeyboard() {
        return supportKeyboard;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later edits to that array show through
     * getFunctions; unset, it stays null.
     */
    public void setFunctions(Function[] functions) {
        this.functions = functions;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProtoVersion(int protoVersion) {
        this.protoVersion = protoVersion;
    }

    public void setType(int type) {
        this.type = type;
    }
}

/*
 * Gathers what the client sends when it connects. Callers fill it through setters, and only
 * deviceName and pinCode can be read back here.
 */
package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * The client's connect request: who it is, the PIN it was given and the functions it supports.
 */
public class ConnectRequest extends Message {

    private String deviceName;

    private int deviceType;

    /**
     * A String rather than a number, so a PIN with leading zeros such as "0042" keeps them.
     */
    private String pinCode;

    /**
     * 1 for an automatic reconnect, 0 otherwise.
     */
    private int connectType;

    private String deviceVersion;

    /**
     * Command types the client supports.
     */
    private int[] functions;

    private String deviceUuid;

    private String originIp;

    public String getDeviceName() {
        return deviceName;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setConnectType(int connectType) {
        this.connectType = connectType;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    /**
     * Stores the caller's array, not a copy, so later edits to it change what this request
     * carries.
     */
    public void setFunctions(int[] functions) {
        this.functions = functions;
    }

    public void setOriginIp(String originIp) {
        this.originIp = originIp;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }
}

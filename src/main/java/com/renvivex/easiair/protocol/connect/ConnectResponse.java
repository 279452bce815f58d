/*
 * Describes the receiver to a client that has connected: its name, type, version, flavor, network
 * and purchase flags, control mode, supported functions, touch support, id and window limit.
 * flavor and controlMode have getters but no setters, so a response built through the setters
 * alone keeps null and 0 for them, and 0 reads as PIN mode. Every setter and getter copies a value
 * or reference without checks.
 */
package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.BaseResponse;

/**
 * The receiver's reply to a connect request. On success it describes the receiver; its protocol
 * version is the message version.
 */
public class ConnectResponse extends BaseResponse {

    private int receiverType;

    private String receiverVersion;

    private String receiverName;

    private String flavor;

    private boolean inSameNetwork;

    private boolean supportIndividualPurchase;

    /**
     * 1 is advance mode, anything else the PIN mode.
     */
    private int controlMode;

    /**
     * Command types the receiver supports.
     */
    private int[] functions;

    private boolean touchable;

    private String deviceUuid;

    private int maxWindowCount;

    /**
     * Only the value 1 means advance mode, so a default of 0, or a value such as 2, means PIN
     * mode.
     */
    public int getControlMode() {
        return controlMode;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public String getFlavor() {
        return flavor;
    }

    /**
     * Returns the stored array itself; a caller that changes its entries changes this response,
     * and the result is null when nothing was set.
     */
    public int[] getFunctions() {
        return functions;
    }

    public int getMaxWindowCount() {
        return maxWindowCount;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public int getReceiverType() {
        return receiverType;
    }

    public String getReceiverVersion() {
        return receiverVersion;
    }

    public boolean isInSameNetwork() {
        return inSameNetwork;
    }

    public boolean isSupportIndividualPurchase() {
        return supportIndividualPurchase;
    }

    public boolean isTouchable() {
        return touchable;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public void setFunctions(int[] functions) {
        this.functions = functions;
    }

    public void setInSameNetwork(boolean inSameNetwork) {
        this.inSameNetwork = inSameNetwork;
    }

    public void setMaxWindowCount(int maxWindowCount) {
        this.maxWindowCount = maxWindowCount;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setReceiverType(int receiverType) {
        this.receiverType = receiverType;
    }

    public void setReceiverVersion(String receiverVersion) {
        this.receiverVersion = receiverVersion;
    }

    public void setSupportIndividualPurchase(boolean supportIndividualPurchase) {
        this.supportIndividualPurchase = supportIndividualPurchase;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }
}

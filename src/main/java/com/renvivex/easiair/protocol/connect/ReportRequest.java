package com.renvivex.easiair.protocol.connect;

/**
 * The receiver's report of one device's state; a device no longer connected is to be dropped.
 */
public class ReportRequest extends BaseGranted {

    /**
     * false marks a device to drop; its identity tells which one.
     */
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}

package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * The receiver's report of the control grant, with the devices that use it when granted.
 */
public class GrantedRequest extends Message {

    private boolean granted;

    /**
     * May be null when the payload has no devices; check before use.
     */
    private BaseGranted[] devices;

    public BaseGranted[] getDevices() {
        return devices;
    }

    public boolean isGranted() {
        return granted;
    }
}

/*
 * Holds one int activation state that can only be read through its getter, since no setter is
 * declared.
 */
package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * The receiver's activation state report.
 */
public class ActiveState extends Message {

    private int activated;

    public int getActivated() {
        return activated;
    }
}

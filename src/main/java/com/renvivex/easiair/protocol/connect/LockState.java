/*
 * Holds one int window-lock flag, read and written as is; as an int rather than a boolean it can
 * carry values other than 0 and 1.
 */
package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * The receiver's window lock report; 1 is locked.
 */
public class LockState extends Message {

    private int windowsLocked;

    public int getWindowsLocked() {
        return windowsLocked;
    }

    public void setWindowsLocked(int windowsLocked) {
        this.windowsLocked = windowsLocked;
    }
}

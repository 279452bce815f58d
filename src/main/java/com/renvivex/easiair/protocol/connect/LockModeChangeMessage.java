package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * The lock mode, requested by the client and reported by the receiver.
 */
public class LockModeChangeMessage extends Message {

    /**
     * One field serves both the client's request and the receiver's report.
     */
    private boolean lockMode;

    public boolean getLockMode() {
        return lockMode;
    }

    public void setLockMode(boolean lockMode) {
        this.lockMode = lockMode;
    }
}

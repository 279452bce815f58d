package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * The number of windows the receiver shows now.
 */
public class WindowCount extends Message {

    /**
     * Stays 0 when the payload omits it, which looks the same as no windows.
     */
    private int numOfWindows;

    public int getNumOfWindows() {
        return numOfWindows;
    }

    public void setNumOfWindows(int numOfWindows) {
        this.numOfWindows = numOfWindows;
    }
}

package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * The full-screen request of the client and the receiver's full-screen state report.
 */
public class FullScreenMessage extends Message {

    private boolean fullScreen;

    /**
     * Named getFullScreen, not isFullScreen; the JSON key comes from the field, fullScreen.
     */
    public boolean getFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }
}

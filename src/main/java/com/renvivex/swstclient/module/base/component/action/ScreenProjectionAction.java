package com.renvivex.swstclient.module.base.component.action;

import com.renvivex.easiair.protocol.Message;

/**
 * The action of the screen-projection logic (ScreenProjectionLogic.*): the stream mode it is
 * about (0 a start the user asked for, 1 a start the receiver asked for or the mirror stream, 2
 * the preview stream) and, for a start, the audio settings.
 */
public class ScreenProjectionAction<T> extends Action<T> {

    /**
     * The default 0 means a start the user asked for.
     */
    private int mode;
    /**
     * These are only read for a start. They stay false otherwise.
     */
    private boolean adtsEnabled;
    private boolean audioCapture;

    public ScreenProjectionAction(String action) {
        super(action);
    }

    public ScreenProjectionAction(String action, Message message) {
        super(action, message);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isAdtsEnabled() {
        return adtsEnabled;
    }

    public void setAdtsEnabled(boolean adtsEnabled) {
        this.adtsEnabled = adtsEnabled;
    }

    public boolean isAudioCapture() {
        return audioCapture;
    }

    public void setAudioCapture(boolean audioCapture) {
        this.audioCapture = audioCapture;
    }
}

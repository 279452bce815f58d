package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

/**
 * The client asks the receiver to show its screen (also sent for a camera stream).
 */
public class ScreenShareRequest extends Message {

    /**
     * 0: the user asked; 1: the answer to the receiver's invitation.
     */
    private int mode;

    /**
     * The stream carries the phone's sound.
     */
    private boolean audioCapture;

    /**
     * Audio frames carry ADTS headers.
     */
    private boolean adtsEnabled;

    /**
     * The client's own screen size; the frame size the receiver wants comes back in
     * ScreenShareResponse.
     */
    private int screenWidth;

    private int screenHeight;

    public int getMode() {
        return mode;
    }

    /**
     * Values other than 0 and 1 are not rejected here.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isAudioCapture() {
        return audioCapture;
    }

    public void setAudioCapture(boolean audioCapture) {
        this.audioCapture = audioCapture;
    }

    public boolean isAdtsEnabled() {
        return adtsEnabled;
    }

    /**
     * Only matters when audioCapture is true; without audio there are no frames to carry headers.
     */
    public void setAdtsEnabled(boolean adtsEnabled) {
        this.adtsEnabled = adtsEnabled;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
}

package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

/**
 * Stream parameters the receiver wants changed; a zero field keeps its value.
 */
public class DesireEncodeParams extends Message {

    /**
     * Zero keeps the current width; the same holds for height.
     */
    private int width;

    private int height;

    /**
     * The new size needs the encoder restarted.
     */
    private boolean needRestart;

    /**
     * A float, so the "keep" case is exactly 0.0f.
     */
    private float bitrateFactor;

    /**
     * Bits per second.
     */
    private int bitrate;

    /**
     * Hold back frames for this long once.
     */
    private int dropFrameMs;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isNeedRestart() {
        return needRestart;
    }

    public void setNeedRestart(boolean needRestart) {
        this.needRestart = needRestart;
    }

    public float getBitrateFactor() {
        return bitrateFactor;
    }

    public void setBitrateFactor(float bitrateFactor) {
        this.bitrateFactor = bitrateFactor;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Bits per second; for example, 4000000 asks for 4 Mbit/s, and 0 keeps the current rate.
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getDropFrameMs() {
        return dropFrameMs;
    }

    /**
     * For example, 500 holds frames back for half a second, once.
     */
    public void setDropFrameMs(int dropFrameMs) {
        this.dropFrameMs = dropFrameMs;
    }
}

/*
 * Holds two millisecond values, the play position and the total length, with plain getters and
 * setters.
 */
package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.Message;

/**
 * The receiver's play position and the media's length, in milliseconds.
 */
public class MediaPlayTime extends Message {

    /**
     * For example, a 90-minute video has a totalTime of 5,400,000; nothing here keeps currentTime
     * at or below totalTime.
     */
    private long currentTime;

    private long totalTime;

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }
}

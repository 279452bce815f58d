package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.Message;

/**
 * Moves the receiver's playback to progress, in milliseconds.
 */
public class MediaProgress extends Message {

    /**
     * A seek target; for example, 90000 moves playback to 1 min 30 s.
     */
    private long progress;

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
}

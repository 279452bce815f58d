/*
 * Holds one int volume; the setter stores any value, so keeping it within 0 to 100 falls to the
 * caller.
 */
package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.Message;

/**
 * Sets the receiver's playback volume, 0 to 100.
 */
public class MediaVolumn extends Message {

    private int volume;

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}

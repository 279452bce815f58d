package com.renvivex.easiair.protocol.volume;

import com.renvivex.easiair.protocol.Message;

/**
 * The client sets the receiver's volume.
 */
public class VolumeSetRequest extends Message {

    /**
     * 0 to 100.
     */
    private int volume;

    public int getVolume() {
        return volume;
    }

    /**
     * No clamp; 150 or -5 are stored unchanged.
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }
}

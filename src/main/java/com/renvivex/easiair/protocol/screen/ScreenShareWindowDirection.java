package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

/**
 * The way the client's camera picture is turned (OrientationSensor's index, 1..4).
 */
public class ScreenShareWindowDirection extends Message {

    /**
     * Stored as given; values outside 1..4 are not rejected here.
     */
    private int direction;

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}

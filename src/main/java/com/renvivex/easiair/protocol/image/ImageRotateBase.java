package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.Message;

/**
 * The photo's rotation in degrees (0, 90, 180 or 270), asked for by the client and reported back
 * by the receiver.
 */
public class ImageRotateBase extends Message {

    /**
     * Only multiples of 90 are expected, but the setter stores any int unchanged.
     */
    private int rotation;

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}

package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.Message;

/**
 * The photo's scale (1 is the whole photo on the screen), asked for by the client and reported
 * back by the receiver.
 */
public class ImageScaleBase extends Message {

    /**
     * The setter does not check the range; zero or negative values pass unchanged.
     */
    private float scale;

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}

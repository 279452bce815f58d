package com.renvivex.swstclient.module.base.component.params;

/**
 * Stream parameters the receiver asks for: the frame size, and whether the encoder must restart
 * for them.
 */
public class DpConverter {

    private final int width;
    private final int height;
    private final boolean needRestart;

    /**
     * needRestart tells whether the encoder must restart to take on this size.
     */
    public DpConverter(int width, int height, boolean needRestart) {
        this.width = width;
        this.height = height;
        this.needRestart = needRestart;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isNeedRestart() {
        return needRestart;
    }
}

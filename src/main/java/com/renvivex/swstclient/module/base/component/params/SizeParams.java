package com.renvivex.swstclient.module.base.component.params;

import android.graphics.Point;

/**
 * A point (or a distance) on a local area, with the size of that area when it is known.
 */
public class SizeParams {

    private final float x;
    private final float y;
    /**
     * Null when the area's size is not known, which is what the two-argument constructor leaves.
     */
    private final Point size;

    public SizeParams(float x, float y) {
        this(x, y, null);
    }

    public SizeParams(float x, float y, Point size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * The area's width and height; null when not known.
     */
    public Point getSize() {
        return size;
    }
}

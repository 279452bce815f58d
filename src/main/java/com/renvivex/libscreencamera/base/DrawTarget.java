package com.renvivex.libscreencamera.base;

import android.view.Surface;

/**
 * Something the draw task draws each frame onto: a window surface (an encoder's input), or an
 * offscreen surface of the given size when getSurface() is null.
 */
public interface DrawTarget {

    /**
     * Null: the task draws into an offscreen surface of getWidth() x getHeight().
     */
    Surface getSurface();

    int getWidth();

    int getHeight();

    int getRotation();

    /**
     * False: the frame is letterboxed into the target's aspect ratio.
     */
    boolean isOriginalSize();

    boolean isFlipped();

    /**
     * False: the target is skipped this frame and its callback gets onNoFrame().
     */
    boolean isReady();

    /**
     * Gets onNoFrame() for each frame in which isReady() is false.
     */
    SurfaceDrawTask2.SurfaceCallback getCallback();
}

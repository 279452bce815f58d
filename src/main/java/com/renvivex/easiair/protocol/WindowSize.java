/*
 * Holds a screen width and height in pixels with a plain getter and setter for each; any int,
 * including zero or negative, is stored as given.
 */
package com.renvivex.easiair.protocol;

/**
 * A screen size in pixels.
 */
public class WindowSize extends Message {

    private int screenWidth;

    private int screenHeight;

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }
}

package com.renvivex.swstclient.module.base.util;

import android.os.SystemClock;

/**
 * Lets one click through per interval, so a double tap does not open a screen twice.
 */
public class ClickThrottle {

    private static final long INTERVAL_MS = 500;
    /**
     * Starts one interval back, so the first click passes even when elapsedRealtime is still
     * small.
     */
    private static long lastClick = -INTERVAL_MS;

    public static synchronized boolean canClick() {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the throttle.
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < INTERVAL_MS) {
            return false;
        }
        lastClick = now;
        return true;
    }

    /**
     * Lets the next click through at once.
     */
    public static synchronized void reset() {
        lastClick = -INTERVAL_MS;
    }
}

package com.renvivex.swstclient.module.base.util;

/**
 * Reports the start of a mirroring session to the analytics hook.
 */
public class MirrorMetrics {

    public static void record() {
        // Only writes the event to the log through EventTracker.
        EventTracker.track("client_push_screen_start");
    }
}

package com.renvivex.libscreencamera;

/**
 * No video encoder could be set up for a recorder.
 */
public class MediaCodecInitException extends Exception {

    public MediaCodecInitException() {
        // Always the same fixed message, with no cause attached.
        super("video encoder init failed");
    }
}

package com.renvivex.libscreencamera.base;

/**
 * Receives what a recorder's encoder puts out.
 */
public interface FrameListener {

    /**
     * An encoder failure, passed on with the encoder's code and message.
     */
    void onError(int code, String msg);

    /**
     * An encoded frame (flags as MediaCodec.BufferInfo.flags).
     */
    void onVideoFrame(byte[] frame, int flags, long timestampUs);

    /**
     * The codec config (SPS/PPS), which must reach a decoder before the frames.
     */
    void onEncodedFrame(byte[] config, int flags, long timestampUs);
}

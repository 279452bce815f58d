package sessionlistener;

import render.FrameSession;

/**
 * Receives what a camera recorder's encoder puts out, and the end of its frame session.
 */
public interface FrameSessionListener {

    /**
     * An encoded frame of length bytes.
     */
    void onFrameEncoded(byte[] data, int length, long timestampUs);

    /**
     * The codec config (SPS/PPS), which must reach the receiver before the frames.
     */
    void onConfigEncoded(byte[] data, int length, long timestampUs);

    /**
     * A failure of the recorder or its encoder; the code and message are passed through as given.
     */
    void onError(int code, String message);

    /**
     * The recorder stopped: the session gets no more frames until the encoder restarts.
     */
    void onSessionFinished(FrameSession session);
}

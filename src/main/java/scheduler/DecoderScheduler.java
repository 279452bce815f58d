package scheduler;

/**
 * The app's say in how its video decoders run: whether a surface size is taken, whether a source
 * is decoded in software, what to do after a decode error.
 */
public interface DecoderScheduler {

    /**
     * Whether a decoder may take a picture of this size.
     */
    boolean checkSurfaceSize(int surfaceWidth, int surfaceHeight, String videoDataFrom);

    /**
     * Whether this source must be decoded in software.
     */
    boolean checkSource(int decoderUser, String videoDataFrom);

    /**
     * The decoder of this user now runs in hardware or in software.
     */
    void onDecoderTypeChanged(int decoderUser, boolean isHardDecoder);

    /**
     * A decode error; true restarts the decoder.
     */
    boolean onDecodeError(int errorCode, String videoDataFrom);
}

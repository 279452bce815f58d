/*
 * Settings pass from Builder into fields, and build() runs configure(), which sizes the frame,
 * picks a codec, sets the format and creates the input surface. startEncoder() then starts the
 * codec and a drain thread, which copies each output buffer to the EncoderCallback until running
 * is cleared. stopCodec() clears running, waits briefly for that thread, and frees the codec and
 * surface; requestRestart() and releaseEncoder() build on it. Runtime calls either go straight to
 * the codec through setParameters or only change fields that the next configure reads.
 */
package com.renvivex.libscreencamera.base;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.renvivex.libscreencamera.utils.LogDispatcher;
import com.renvivex.libscreencamera.utils.MediaUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import render.VideoSize;

/**
 * H.264 encoder fed through its input surface: a recorder draws the frames into
 * getInputSurface(), and a drain thread hands each output buffer to the callback, the codec
 * config (SPS/PPS) first.
 */
public class VideoEncoder {

    private static final String TAG = "com.renvivex.libscreencamera.VideoEncoder";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Each dequeue waits at most 10 ms, so the drain loop checks running at least that often.
     */
    private static final long DRAIN_TIMEOUT_US = 10_000;

    /**
     * Frames and config arrive on the drain thread. onError comes with code 1 from the thread
     * calling start or restart, and with code 2 from the drain thread.
     */
    public interface EncoderCallback {
        void onError(int code, String msg);

        void onFrameEncoded(byte[] data, int flags, long timestampUs);

        void onConfigEncoded(byte[] data, int flags, long timestampUs);

        /**
         * The encoder runs again after a restart, with a new input surface.
         */
        void onEncoderRestarted();

        /**
         * The encoder is released.
         */
        void onEncoderReleased();
    }

    public interface EncodeStatsListener {
        void onEncodeParamsChanged(int width, int height, float bitrateFactor);
    }

    /**
     * Defaults are bitrate factor 3.0, hardware encoder on, codec-default bitrate mode and no size
     * limit. sourceSize must be set, because configure reads its width and height.
     */
    public static class Builder {
        private VideoSize sourceSize;
        private VideoSize targetSize;
        private boolean useOriginalSize;
        private int maxSize;
        private HashMap<String, Integer> extraParams;
        /**
         * For example, 1280x720 at 3.0 gives 2,764,800 bits per second.
         */
        private float bitrateFactor = 3.0f;
        private EncoderCallback listener;
        private boolean prependHeaders;
        private boolean useHardwareEncoder = true;
        private int bitrateMode = -1;

        public Builder setSourceSize(VideoSize sourceSize) {
            this.sourceSize = sourceSize;
            return this;
        }

        public Builder setTargetSize(VideoSize targetSize) {
            this.targetSize = targetSize;
            return this;
        }

        /**
         * True: frames are encoded at the target size as given.
         */
        public Builder setUseOriginalSize(boolean useOriginalSize) {
            this.useOriginalSize = useOriginalSize;
            return this;
        }

        /**
         * The largest shorter side of the encoded frame (0: no limit).
         */
        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        /**
         * Further integer format keys for the codec.
         */
        public Builder setExtraParams(HashMap<String, Integer> extraParams) {
            this.extraParams = extraParams;
            return this;
        }

        /**
         * Bits per pixel and second: the bitrate is width * height * factor.
         */
        public Builder setBitrateFactor(float bitrateFactor) {
            this.bitrateFactor = bitrateFactor;
            return this;
        }

        public Builder setListener(EncoderCallback listener) {
            this.listener = listener;
            return this;
        }

        /**
         * True: each key frame carries the SPS/PPS in front.
         */
        public Builder setPrependHeaders(boolean prependHeaders) {
            this.prependHeaders = prependHeaders;
            return this;
        }

        public Builder setUseHardwareEncoder(boolean useHardwareEncoder) {
            this.useHardwareEncoder = useHardwareEncoder;
            return this;
        }

        /**
         * MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_*; negative: the codec's default.
         */
        public Builder setBitrateMode(int bitrateMode) {
            this.bitrateMode = bitrateMode;
            return this;
        }

        /**
         * A configured encoder, or null when no codec could be set up.
         */
        public VideoEncoder build() {
            VideoEncoder encoder = new VideoEncoder(this);
            try {
                encoder.configure();
                return encoder;
            } catch (Exception e) {
                LogDispatcher.dispatchLog(TAG, "encoder init failed: " + e);
                // Frees any codec or surface made before the failure, so a null result leaves
                // nothing open.
                encoder.releaseCodec();
                return null;
            }
        }
    }

    private VideoSize sourceSize;
    private VideoSize targetSize;
    /**
     * The size the codec was last configured with. After setTargetDimensions it can differ from
     * what computeOptimalSize returns, until the next restart.
     */
    private VideoSize encodedSize;
    private final boolean useOriginalSize;
    private final int maxSize;
    private HashMap<String, Integer> extraParams;
    /**
     * May be written from any thread; it is read at configure and in updateResolution.
     */
    private volatile float bitrateFactor;
    private final EncoderCallback listener;
    private final boolean prependHeaders;
    private final boolean useHardwareEncoder;
    private final int bitrateMode;

    private MediaCodec codec;
    private Surface inputSurface;
    private Thread drainThread;
    /**
     * Shared with the drain thread: the loop runs while this is true, and stopCodec clears it
     * before joining.
     */
    private volatile boolean running;

    private VideoEncoder(Builder builder) {
        sourceSize = builder.sourceSize;
        targetSize = builder.targetSize;
        useOriginalSize = builder.useOriginalSize;
        maxSize = builder.maxSize;
        extraParams = builder.extraParams;
        bitrateFactor = builder.bitrateFactor;
        listener = builder.listener;
        prependHeaders = builder.prependHeaders;
        useHardwareEncoder = builder.useHardwareEncoder;
        bitrateMode = builder.bitrateMode;
    }

    private void configure() throws Exception {
        // Derived from the source size through computeOptimalSize, so targetSize and maxSize shape
        // it.
        encodedSize = computeOptimalSize(sourceSize.width, sourceSize.height);
        codec = createCodec();
        MediaFormat format = MediaFormat.createVideoFormat(MIME, encodedSize.width, encodedSize.height);
        // COLOR_FormatSurface is what lets createInputSurface below supply the frames.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrateFor(encodedSize));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, BaseRecorder.DEFAULT_FPS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, BaseRecorder.DEFAULT_IFRAME_INTERVAL);
        if (bitrateMode >= 0) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
        }
        if (prependHeaders) {
            format.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1);
        }
        // Set last, so an extra key overrides any value set above.
        if (extraParams != null) {
            for (Map.Entry<String, Integer> entry : extraParams.entrySet()) {
                format.setInteger(entry.getKey(), entry.getValue());
            }
        }
        LogDispatcher.dispatchLog(TAG, "configure " + format);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Must come after configure and before start; the recorder draws into this surface.
        inputSurface = codec.createInputSurface();
    }

    /**
     * A vendor (hardware) AVC encoder when asked for and present, else the platform's default.
     */
    private MediaCodec createCodec() throws Exception {
        if (useHardwareEncoder) {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                String name = info.getName();
                // Skips the platform's own OMX.google and c2.android codecs, then takes the first
                // remaining AVC encoder in list order.
                if (info.isEncoder() && !name.startsWith("OMX.google") && !name.startsWith("c2.android")) {
                    for (String type : info.getSupportedTypes()) {
                        if (MIME.equalsIgnoreCase(type)) {
                            return MediaCodec.createByCodecName(name);
                        }
                    }
                }
            }
        }
        return MediaCodec.createEncoderByType(MIME);
    }

    private int bitrateFor(VideoSize size) {
        // Multiplied in float, then truncated. For example, 1920x1088 at 3.0 gives 6,266,880; by
        // Java's conversion rule, a product beyond the int range becomes Integer.MAX_VALUE.
        return (int) (size.width * size.height * bitrateFactor);
    }

    public synchronized void startEncoder() {
        // Does nothing after a failed build, after a release, or while already running. Being
        // synchronized with stopCodec keeps a start and a stop from interleaving.
        if (codec == null || running) {
            return;
        }
        try {
            codec.start();
        } catch (Exception e) {
            // running stays false, so no drain thread starts and a later call may try again.
            listener.onError(1, "MediaCodec start error: " + e);
            return;
        }
        running = true;
        // Each start gets a new drain thread bound to the codec current at that moment.
        drainThread = new Thread(this::drain, TAG + "-drain");
        drainThread.start();
    }

    private void drain() {
        // The codec is captured once, so an old drain thread never reads a newer codec; it ends
        // when running is cleared or its codec throws.
        MediaCodec current = codec;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            try {
                int index = current.dequeueOutputBuffer(info, DRAIN_TIMEOUT_US);
                // Negative results, such as try-again or format and buffer changes, are skipped;
                // the output format is not read here.
                if (index < 0) {
                    continue;
                }
                ByteBuffer buffer = current.getOutputBuffer(index);
                // Copies exactly info.size bytes starting at info.offset, and returns the buffer
                // before the listener runs so the codec can reuse it.
                byte[] data = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(data);
                current.releaseOutputBuffer(index, false);
                // Config buffers go to onConfigEncoded; empty non-config buffers are not passed
                // on.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    listener.onConfigEncoded(data, info.flags, info.presentationTimeUs);
                } else if (data.length > 0) {
                    listener.onFrameEncoded(data, info.flags, info.presentationTimeUs);
                }
            } catch (IllegalStateException e) {
                // Once running is cleared, the exception comes from the codec being stopped and is
                // not reported.
                if (running) {
                    listener.onError(2, "encoder error: " + e);
                }
                break;
            }
        }
    }

    private synchronized void stopCodec() {
        running = false;
        if (drainThread != null) {
            try {
                // Waits at most 500 ms, and the loop wakes every 10 ms to see running; then the
                // codec is stopped regardless.
                drainThread.join(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
            drainThread = null;
        }
        releaseCodec();
    }

    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                // A failing stop is only logged so that release and the surface release still
                // happen.
                LogDispatcher.dispatchLog(TAG, "codec stop: " + e);
            }
            codec.release();
            // With codec null, startEncoder does nothing and setParameter throws.
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    public void releaseEncoder() {
        stopCodec();
        // Called even when the codec was already gone.
        listener.onEncoderReleased();
    }

    /**
     * Stops the codec and starts a new one with the current sizes and bitrate factor.
     */
    public void requestRestart() {
        // configure reads the current sourceSize, targetSize, extraParams and bitrateFactor. If it
        // fails, the encoder stays released, reports code 1 and gets no restart callback.
        stopCodec();
        try {
            configure();
        } catch (Exception e) {
            releaseCodec();
            listener.onError(1, "encoder restart failed: " + e);
            return;
        }
        startEncoder();
        listener.onEncoderRestarted();
    }

    private void setParameter(String key, int value) {
        MediaCodec current = codec;
        if (current == null) {
            // Throws instead of ignoring the call; setVideoBitrate and setExtraParams check codec
            // before they get here.
            throw new IllegalStateException("encoder released");
        }
        Bundle params = new Bundle();
        params.putInt(key, value);
        // setParameters changes the running codec without a restart.
        current.setParameters(params);
    }

    public void setVideoBitrate(int bitrate) {
        if (codec != null) {
            setParameter(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
        }
    }

    public void setTargetDimensions(int width, int height) {
        // Only stored; configure and computeOptimalSize read it later.
        targetSize = new VideoSize(width, height);
    }

    /**
     * Applies the bitrate for the new target size now; the frame size follows at the next
     * restart.
     */
    public void updateResolution(int width, int height) {
        setTargetDimensions(width, height);
        // The bitrate follows the size computeOptimalSize now gives for the source, while
        // encodedSize and the frame stay as they are.
        setVideoBitrate(bitrateFor(computeOptimalSize(sourceSize.width, sourceSize.height)));
    }

    public void setExtraParams(HashMap<String, Integer> extraParams) {
        // Stored for the next configure and, while a codec exists, also sent to it key by key as
        // runtime parameters.
        this.extraParams = extraParams;
        if (codec != null && extraParams != null) {
            for (Map.Entry<String, Integer> entry : extraParams.entrySet()) {
                setParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Asks for a key frame now; throws IllegalStateException when the codec is gone.
     */
    public void requestSyncFrame() {
        setParameter(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
    }

    public VideoSize getEncodedSize() {
        return encodedSize;
    }

    public float getBitrateFactor() {
        return bitrateFactor;
    }

    /**
     * Takes effect at the next restart.
     */
    public void setBitrateFactor(float bitrateFactor) {
        this.bitrateFactor = bitrateFactor;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void setSourceSize(VideoSize sourceSize) {
        this.sourceSize = sourceSize;
    }

    public VideoSize getSourceSize() {
        return sourceSize;
    }

    /**
     * The encoded size for a source of this size: its aspect ratio kept inside the target size
     * (turned like the source), the shorter side at most maxSize, never larger than the
     * source, both sides multiples of 8.
     */
    public VideoSize computeOptimalSize(int width, int height) {
        // The target size is used as is, ignoring the source, maxSize and alignment.
        if (useOriginalSize && targetSize != null) {
            return new VideoSize(targetSize.width, targetSize.height);
        }
        // maxSize, when positive, scales the source first; 0 keeps the source size.
        VideoSize scaled = maxSize > 0 ? MediaUtils.computeScaledSize(width, height, maxSize)
                : new VideoSize(width, height);
        int boxWidth = scaled.width;
        int boxHeight = scaled.height;
        if (targetSize != null && targetSize.width > 0 && targetSize.height > 0) {
            // turned is true when source and target differ in orientation, and then the target's
            // sides are swapped. For example, a 1080x1920 source, a 1280x720 target and maxSize 0
            // give a 720x1280 box.
            boolean turned = (width > height) != (targetSize.width > targetSize.height);
            boxWidth = Math.min(boxWidth, turned ? targetSize.height : targetSize.width);
            boxHeight = Math.min(boxHeight, turned ? targetSize.width : targetSize.height);
        }
        // The scaled size and the box go to MediaUtils.computeAlignedSize, which makes the final
        // fit and alignment.
        return MediaUtils.computeAlignedSize(scaled.width, scaled.height, boxWidth, boxHeight);
    }
}

/*
 * Keeps running counters fed through a SimpleDecoderObserver and turns them into per-second
 * figures when asked. The observer from getSimpleDecoderObserver has to be handed to the decoder
 * for any counting to happen. Each getDecoderPerformanceInfo call that finds at least a second
 * gone closes the window and recomputes the four rates. Counters are atomic and the window fields
 * sit under that method's lock, so callbacks and the polling caller may run on different threads.
 * Between closes the same rates are returned, while totals, size, state and waiting delay are read
 * fresh each time.
 */
package com.renvivex.swstclient.module.desktop.decoder;

import android.os.SystemClock;

import com.renvivex.libmediacodec.analyze.IAnalyticsListener;
import com.renvivex.libmediacodec.analyze.IDecoderObserver;
import com.renvivex.libmediacodec.analyze.SimpleDecoderObserver;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts what the desktop's decoder reports and turns it into rates over the last second: frames
 * received, decoded and rendered, received bits, and the delay of the frames still waiting.
 */
public class DesktopDecoderObserver {

    /**
     * This is the minimum window length. Rates divide by the actual time since the last close,
     * which is longer when polling is slow.
     */
    private static final long WINDOW_MS = 1000;
    /**
     * Decoder states 0 to 4 are shown by these names; any other value is shown as its number.
     */
    private static final String[] STATE_NAMES = {"uninitialized", "configured", "running", "released", "configuring"};

    /**
     * An immutable snapshot; every field is set once in the constructor.
     */
    public static class DecoderPerformanceInfo {
        private final double decodeFrameRate;
        private final double renderFrameRate;
        /**
         * Estimated milliseconds until the frames received but not yet decoded are decoded.
         */
        private final long cacheDelay;
        private final String decoderName;
        private final String decoderStatus;
        private final long totalFramesDecoded;
        private final long totalFramesRendered;
        private final int currentWidth;
        private final int currentHeight;
        /**
         * In bits per second, not bytes.
         */
        private final long currentBitrate;
        /**
         * Frames received per second, rounded.
         */
        private final int receiveFrequency;

        public DecoderPerformanceInfo(double decodeFrameRate, double renderFrameRate, long cacheDelay,
                                      String decoderName, String decoderStatus, long totalFramesDecoded,
                                      long totalFramesRendered, int currentWidth, int currentHeight,
                                      long currentBitrate, int receiveFrequency) {
            this.decodeFrameRate = decodeFrameRate;
            this.renderFrameRate = renderFrameRate;
            this.cacheDelay = cacheDelay;
            this.decoderName = decoderName;
            this.decoderStatus = decoderStatus;
            this.totalFramesDecoded = totalFramesDecoded;
            this.totalFramesRendered = totalFramesRendered;
            this.currentWidth = currentWidth;
            this.currentHeight = currentHeight;
            this.currentBitrate = currentBitrate;
            this.receiveFrequency = receiveFrequency;
        }

        public double getDecodeFrameRate() {
            return decodeFrameRate;
        }

        public double getRenderFrameRate() {
            return renderFrameRate;
        }

        public long getCacheDelay() {
            return cacheDelay;
        }

        public String getDecoderName() {
            return decoderName;
        }

        public String getDecoderStatus() {
            return decoderStatus;
        }

        public long getTotalFramesDecoded() {
            return totalFramesDecoded;
        }

        public long getTotalFramesRendered() {
            return totalFramesRendered;
        }

        public int getCurrentWidth() {
            return currentWidth;
        }

        public int getCurrentHeight() {
            return currentHeight;
        }

        public long getCurrentBitrate() {
            return currentBitrate;
        }

        public int getReceiveFrequency() {
            return receiveFrequency;
        }
    }

    /**
     * Totals since construction; only the listener increments them, and nothing resets them.
     */
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong receivedBytes = new AtomicLong();
    private final AtomicLong decoded = new AtomicLong();
    private final AtomicLong rendered = new AtomicLong();
    private volatile String decoderName = "";
    /**
     * Starts at 0, which reads as uninitialized until a state is reported.
     */
    private volatile int decoderState;
    private volatile int currentWidth;
    private volatile int currentHeight;

    /**
     * The counts at the start of the current window, and the rates of the last full one.
     */
    private long windowStart = SystemClock.elapsedRealtime();
    /**
     * Snapshots start at 0, so the first window counts from construction.
     */
    private long windowReceived, windowBytes, windowDecoded, windowRendered;
    /**
     * The rates stay 0 until the first window closes, so cacheDelay is 0 then too.
     */
    private double receiveRate, byteRate, decodeRate, renderRate;

    private final SimpleDecoderObserver simpleDecoderObserver = new SimpleDecoderObserver(new IAnalyticsListener() {
        @Override
        public void onDecoderStateChanged(String name, int state) {
            decoderName = name;
            decoderState = state;
        }

        @Override
        public void onFrameQueued(int bytes) {
            // A frame queued to the decoder counts as received, and its byte size feeds the
            // bitrate.
            received.incrementAndGet();
            receivedBytes.addAndGet(bytes);
        }

        @Override
        public void onFrameDecoded() {
            decoded.incrementAndGet();
        }

        @Override
        public void onFrameRendered() {
            rendered.incrementAndGet();
        }

        @Override
        public void onResolutionChanged(int width, int height) {
            // setCurrentWidth and setCurrentHeight write the same fields, so whichever writes last
            // wins.
            currentWidth = width;
            currentHeight = height;
        }
    });

    public IDecoderObserver getSimpleDecoderObserver() {
        return simpleDecoderObserver;
    }

    public void setCurrentWidth(int width) {
        currentWidth = width;
    }

    public void setCurrentHeight(int height) {
        currentHeight = height;
    }

    /**
     * synchronized so that concurrent polls cannot close the same window twice or read
     * half-updated snapshots.
     */
    public synchronized DecoderPerformanceInfo getDecoderPerformanceInfo() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - windowStart;
        // For example, a poll 1500 ms after the last close with 45 more frames decoded gives
        // decodeRate 45 / 1.5 = 30. A poll after only 800 ms keeps the previous rates.
        if (elapsed >= WINDOW_MS) {
            double seconds = elapsed / 1000.0;
            receiveRate = (received.get() - windowReceived) / seconds;
            byteRate = (receivedBytes.get() - windowBytes) / seconds;
            decodeRate = (decoded.get() - windowDecoded) / seconds;
            renderRate = (rendered.get() - windowRendered) / seconds;
            // The window restarts at now, counting from the current totals.
            windowStart = now;
            windowReceived = received.get();
            windowBytes = receivedBytes.get();
            windowDecoded = decoded.get();
            windowRendered = rendered.get();
        }
        // Frames received but not yet decoded, clamped at 0.
        long waiting = Math.max(0, received.get() - decoded.get());
        // 6 waiting frames at 30 fps give 6 * 1000 / 30 = 200 ms; with no decode rate yet, the
        // delay is 0 rather than a division by zero.
        long cacheDelay = decodeRate > 0 ? (long) (waiting * 1000 / decodeRate) : 0;
        // Read once into a local so the range check and the lookup see the same value; state 2
        // gives running, 7 gives "7".
        int state = decoderState;
        String status = state >= 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : String.valueOf(state);
        // byteRate times 8 gives bits per second, so 250000 bytes/s becomes 2000000. receiveRate
        // is rounded to the nearest whole number.
        return new DecoderPerformanceInfo(decodeRate, renderRate, cacheDelay, decoderName, status,
                decoded.get(), rendered.get(), currentWidth, currentHeight, (long) (byteRate * 8),
                (int) Math.round(receiveRate));
    }
}

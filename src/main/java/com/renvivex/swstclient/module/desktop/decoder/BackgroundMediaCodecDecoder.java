/*
 * Runs an AsyncVideoDecoder whose output goes to the texture of a SurfaceDrawTask2 draw loop, and
 * passes that loop a display SurfaceTexture supplied by the caller. The expected order is
 * createCaptureTask, then configure, then queueFrame. configure starts the draw task on its own
 * thread and blocks up to five seconds for its onStart callback before starting the decoder.
 * setDisplaySurface may come before or after that, because while the draw task is not up the
 * attachment is deferred to a background HandlerThread that polls for readiness. The volatile
 * surfaceReady flag is set by onStart and cleared by onStop, and it gates both frame intake and
 * immediate surface attachment.
 */
package com.renvivex.swstclient.module.desktop.decoder;

import scheduler.DecoderScheduler;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.renvivex.libmediacodec.AbsVideoDecoder;
import com.renvivex.libmediacodec.AsyncVideoDecoder;
import com.renvivex.libmediacodec.model.VideoFrame;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.desktop.mirroring.SurfaceDrawTask2;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 本类将MediaCodec与GLES的Surface绑定在一起运行
 * 但不会主动显示在屏幕上，而是通过{@link SurfaceDrawTask2}输出可合成的Texture
 * 然后本类持有{@link SurfaceDrawTask2}，将一个可显示的Surface设置到{@link SurfaceDrawTask2}中，最终显示到屏幕上。
 */
public class BackgroundMediaCodecDecoder implements SurfaceDrawTask2.DrawerCallback, AbsVideoDecoder.DecoderEventListener {
    private static final String TAG = "BackgroundViEMediaCodecDecoder";

    /**
     * Background looper that runs waitForStartAndSetSurface, so its polling never blocks the
     * caller; release quits it and drops it.
     */
    private HandlerThread decoderThread;
    private Handler decoderHandler;
    /**
     * Written from the draw task's callbacks and read from the caller's thread and the decoder
     * thread, hence volatile; until it is true, queueFrame discards frames.
     */
    private volatile boolean surfaceReady = false;
    private SurfaceTexture displayTexture;
    /**
     * Created anew by each configure; onStart or release counts it down, and whichever comes first
     * ends configure's wait.
     */
    private CountDownLatch startLatch;
    private static final long WAIT_TIMEOUT_MS = 5000; // 5秒超时

    private Handler mainHandler;

    /**
     * Held true for the length of one configure call, so a second concurrent call returns at once
     * instead of starting another draw thread.
     */
    private final AtomicBoolean configuring = new AtomicBoolean(false);
    /**
     * One-way flag: once release wins the compareAndSet it stays true, and the public entry points
     * check it and return without acting.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    /**
     * The observer must exist before the builder runs, because its simple decoder observer is
     * handed to the decoder here; the decoder is built but not started until configure.
     */
    public BackgroundMediaCodecDecoder() {
        createObserver();
        decoder = new AsyncVideoDecoder.Builder("DesktopMirror")
                .setEventListener(this)
                .setDecoderObserver(observer.getSimpleDecoderObserver())
                .build();
        startDecoderThread();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void startDecoderThread() {
        decoderThread = new HandlerThread("DecoderSurfaceThread");
        decoderThread.start();
        decoderHandler = new Handler(decoderThread.getLooper());
    }

    private void createObserver() {
        observer = new DesktopDecoderObserver();
    }

    /**
     * Runs on the decoder thread: polls surfaceReady every 10 ms and after 5000 ms attaches the
     * surface anyway. For example, if onStart fires 120 ms in, the loop ends after about a dozen
     * checks.
     */
    private void waitForStartAndSetSurface() {
        if (released.get()) {
            return;
        }

        try {
            long startTime = System.currentTimeMillis();
            while (!surfaceReady && !released.get()) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - startTime > WAIT_TIMEOUT_MS) {
                    XLog.error(TAG, "Wait for start timeout, setting surface anyway");
                    break;
                }
                Thread.sleep(10);
            }

            if (!released.get()) {
                applySurface();
            }
        } catch (InterruptedException e) {
            XLog.errorWithThrowable(TAG, "setSurfaceIntoTask interrupted", e);
            // Restores the interrupt flag that catching the exception cleared, so the looper
            // thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wraps the current display texture in a new Surface on each call, or passes null when none is
     * set, and hands it to the draw task; does nothing before createCaptureTask or after release.
     */
    private void applySurface() {
        if (captureTask != null && !released.get()) {
            Surface surface = displayTexture != null ? new Surface(displayTexture) : null;
            captureTask.attachMainSurface(surface, 0, 1.0f);
            XLog.debug(TAG, "Surface set successfully");
        }
    }

    private AsyncVideoDecoder decoder;
    /**
     * Null until createCaptureTask runs.
     */
    private SurfaceDrawTask2 captureTask;
    /**
     * Volatile because release nulls it while decoder callbacks such as onContentSizeChanged may
     * still read it.
     */
    private volatile DesktopDecoderObserver observer;
    /**
     * A single instance handed out by getOutputInfo; onContentSizeChanged updates its fields in
     * place, so holders see new sizes without calling again.
     */
    private final OutputInfo outputInfo = new OutputInfo();

    /**
     * The size of the decoded picture, as the decoder last reported it (0 before it has).
     */
    public static class OutputInfo {
        private volatile int width;
        private volatile int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public OutputInfo getOutputInfo() {
        return outputInfo;
    }

    static {
        // Runs once when this class is loaded and sets the scheduler through AsyncVideoDecoder's
        // companion, not on any one instance. It accepts every surface size, returns false for
        // every source check and true for every decode error.
        AsyncVideoDecoder.Companion.setSDecoderScheduler(new DecoderScheduler() {
            @Override
            public boolean checkSurfaceSize(int surfaceWidth, int surfaceHeight, String videoDataFrom) {
                return true;
            }

            @Override
            public boolean checkSource(int decoderUser, String videoDataFrom) {
                return false;
            }

            @Override
            public void onDecoderTypeChanged(int decoderUser, boolean isHardDecoder) {

            }

            @Override
            public boolean onDecodeError(int errorCode, String videoDataFrom) {
                return true;
            }
        });
    }

    @Override
    public boolean isReadyToDraw() {
        return false;
    }

    @Override
    public void onDraw() {

    }

    /**
     * Frames given before onStart has run, or after onStop, are dropped rather than buffered.
     */
    public void queueFrame(VideoFrame frame) {
        if (surfaceReady) {
            decoder.addVideoFrame(frame);
        }
    }

    /**
     * Blocks the caller up to 5000 ms, and createCaptureTask must have run first, since the task
     * is started here as the Runnable of a new thread and its onStart supplies the decoder's
     * output surface. On timeout the decoder stays unstarted and configure can be called again.
     */
    public void configure(int width, int height) {
        if (released.get()) {
            XLog.error(TAG, "Decoder already released, cannot configure");
            return;
        }

        if (!configuring.compareAndSet(false, true)) {
            XLog.warn(TAG, "Configuration already in progress");
            return;
        }

        try {
            startLatch = new CountDownLatch(1);
            new Thread(captureTask, getClass().getName()).start();

            if (!startLatch.await(WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                XLog.error(TAG, "Surface setup timeout after " + WAIT_TIMEOUT_MS + "ms");
                return;
            }
            // A release during the wait also counts the latch down; the released decoder is left.
            if (released.get()) {
                return;
            }
            // The size is set only after onStart has pointed the decoder at the draw texture, so
            // the decoder starts with its output surface already in place.
            decoder.setConfigSize(width, height);
            decoder.start();
            XLog.debug(TAG, "Decoder configured successfully");
        } catch (InterruptedException e) {
            XLog.errorWithThrowable(TAG, "Configure interrupted", e);
            Thread.currentThread().interrupt();
        } finally {
            configuring.set(false);
        }
    }

    public DesktopDecoderObserver.DecoderPerformanceInfo getPerformanceInfo() {
        // After release clears the observer, this returns a fresh all-zero record labelled unknown
        // instead of null.
        return observer != null ? observer.getDecoderPerformanceInfo() : new DesktopDecoderObserver.DecoderPerformanceInfo(0.0d, 0.0d, 0L, "未知", "未知", 0L, 0L, 0, 0, 0L, 0);
    }

    public SurfaceDrawTask2 getCaptureTask() {
        return captureTask;
    }

    /**
     * Must come before configure, setClearColor, setCaptureSize and onContentSizeChanged, which
     * use captureTask without a null check; the task starts with no target surface and the given
     * default size.
     */
    public void createCaptureTask(int defaultWidth, int defaultHeight) {
        captureTask = new SurfaceDrawTask2(null, 0, defaultWidth, defaultHeight);
        captureTask.setCallback(this);
    }

    /**
     * Counting the latch down first wakes a configure that is still waiting, which then sees
     * released and skips starting the decoder. The draw task is released before the decoder, and
     * the background thread gets up to one second to finish pending work.
     */
    public void release() {
        if (released.compareAndSet(false, true)) {
            XLog.debug(TAG, "Releasing MediaCodec");
            if (startLatch != null) {
                startLatch.countDown();
            }
            try {
                if (captureTask != null) {
                    captureTask.releaseSelf();
                }
                if (decoder != null) {
                    decoder.release();
                }
            } catch (Exception e) {
                XLog.errorWithThrowable(TAG, "Error releasing decoder resources", e);
            }
            if (observer != null) {
                observer = null;
            }

            if (decoderThread != null) {
                decoderThread.quitSafely();
                try {
                    decoderThread.join(1000);
                } catch (InterruptedException e) {
                    XLog.errorWithThrowable(TAG, "Interrupted while waiting for background thread to quit", e);
                    Thread.currentThread().interrupt();
                }
                decoderThread = null;
                decoderHandler = null;
            }
        }
    }

    /**
     * 设置显示的surface
     */
    public void setDisplaySurface(SurfaceTexture displaySurfaceTexture) {
        XLog.debug(TAG, "BackgroundViEMediaCodecDecoder setDisplaySurface");
        this.displayTexture = displaySurfaceTexture;
        scheduleSurfaceSet();
    }

    public void setClearColor(int color) {
        captureTask.setClearColor(color);
    }

    /**
     * Called with the decoded content size, which goes to the draw task, OutputInfo and the
     * observer; for example 1920x1080 becomes OutputInfo's width and height.
     */
    @Override
    public void onContentSizeChanged(int width, int height) {
        XLog.debug(TAG, "onContentSizeChanged: " + width + "x" + height);
        captureTask.updateSourceSize(width, height);
        outputInfo.width = width;
        outputInfo.height = height;
        // Reads the field once into a local, because release may null it between the check and the
        // use.
        DesktopDecoderObserver observer = this.observer;
        if (observer != null) {
            observer.setCurrentWidth(width);
            observer.setCurrentHeight(height);
        }
    }

    /**
     * Runs once the draw task thread is up: the decoder's output is pointed at the task's texture
     * before surfaceReady is set, so no frame is accepted before a destination exists.
     */
    @Override
    public void onStart() {
        XLog.debug(TAG, "SurfaceDrawTask started");
        decoder.setDisplaySurface(captureTask.getTexture());
        surfaceReady = true;

        if (startLatch != null) {
            startLatch.countDown();
        }
    }

    @Override
    public void onStop() {
        surfaceReady = false;
    }

    protected void scheduleSurfaceSet() {
        if (released.get()) {
            XLog.warn(TAG, "Decoder already released, cannot set surface");
            return;
        }

        // When the task is already ready, the surface is attached at once on the caller's thread;
        // otherwise the wait is posted so the caller is not blocked.
        if (surfaceReady) {
            applySurface();
        } else {
            decoderHandler.post(this::waitForStartAndSetSurface);
        }
    }


    public void setCaptureSize(int width, int height) {
        // Non-positive sizes are ignored; for example 0x720 leaves the current content size
        // unchanged.
        if (width > 0 && height > 0) {
            captureTask.resizeContent(width, height);
        }
    }

    @Override
    public void onCodecParams(@NonNull Map<String, ?> params) {

    }

    @Override
    public void onFirstFrameCome() {

    }

    @Override
    public void onError(@NonNull Exception e) {

    }

    @Override
    public void onOutputNoFrame() {

    }

    @Override
    public void onDecoderStateChanged(int state) {

    }
}

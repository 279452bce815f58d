/*
 * Connects a SurfaceDrawTask2, which draws frames on its own EGL thread, with a VideoEncoder, and
 * passes their callbacks on to registered FrameListeners and to one optional SurfaceCallback.
 * Subclasses build the two parts through createDrawTask and createEncoder, assign drawTask and
 * encoder, then call startCapture, which runs the draw task on a new thread. Encoded frames reach
 * listeners as onVideoFrame and codec config data as onEncodedFrame, while draw errors and encoder
 * errors both arrive as onError. stopCapture releases both parts and drops the listener list,
 * after which adding or notifying listeners does nothing.
 */
package com.renvivex.libscreencamera.base;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;

import com.renvivex.libscreencamera.utils.LogDispatcher;
import com.renvivex.log.loglib.XLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import render.VideoSize;

import com.renvivex.libscreencamera.base.FrameListener;
import com.renvivex.libscreencamera.base.DrawTarget;

/**
 * 录制Base类
 */
public abstract class BaseRecorder implements VideoEncoder.EncoderCallback, SurfaceDrawTask2.DrawTaskListener, SurfaceDrawTask2.SurfaceCallback {

    private static final String TAG = "com.renvivex.libscreencamera." + BaseRecorder.class.getSimpleName();

    public static final int DEFAULT_FPS = 30;
    public static final int DEFAULT_IFRAME_INTERVAL = 20;

    /**
     * Copy-on-write, so listeners can be added or removed from any thread while a notify loop is
     * iterating. stopCapture sets it to null, so every reader checks for null first.
     */
    protected List<FrameListener> listeners = new CopyOnWriteArrayList<>();
    protected SurfaceDrawTask2 drawTask;
    protected VideoEncoder encoder;
    protected boolean started = false;
    private boolean capturing = false;
    /**
     * Set when the encoder reports its release and reset by createDrawTask. onStarted uses it to
     * tear down a draw task that starts after the encoder is already gone.
     */
    private boolean finished;
    protected SurfaceDrawTask2.SurfaceCallback surfaceListener;
    protected VideoEncoder.EncodeStatsListener sizeListener;
    private Handler handler;
    /**
     * When false, startCapture starts no thread and isCapturing reports started instead of
     * capturing.
     */
    protected boolean useGlThread = true;

    private void notifyError(int code, String msg) {
        // Read once: stopCapture on another thread may set the field to null meanwhile.
        List<FrameListener> listeners = this.listeners;
        if (listeners == null) return;

        for (FrameListener listener : listeners) {
            if (listener != null)
                listener.onError(code, msg);
        }
    }

    /**
     * Encoded frames from onFrameEncoded arrive here and go out as onVideoFrame.
     */
    private void notifyVideoFrame(byte[] frame, int infoFlags, long stamp) {
        List<FrameListener> listeners = this.listeners;
        if (listeners == null) return;

        for (FrameListener listener : listeners) {
            if (listener != null)
                listener.onVideoFrame(frame, infoFlags, stamp);
        }
    }

    /**
     * Codec config data from onConfigEncoded goes out through onEncodedFrame, not onVideoFrame.
     */
    private void notifyEncodedFrame(byte[] frame, int infoFlags, long stamp) {
        List<FrameListener> listeners = this.listeners;
        if (listeners == null) return;

        for (FrameListener listener : listeners) {
            if (listener != null)
                listener.onEncodedFrame(frame, infoFlags, stamp);
        }
    }

    /**
     * Reports the current encoded size right away when an encoder already exists, so a listener
     * set late does not wait for the next change.
     */
    public void setSizeListener(VideoEncoder.EncodeStatsListener listener) {
        sizeListener = listener;
        updateSize();
    }

    @Deprecated
    public void addFrameListenerDeprecated(FrameListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }


    @Override
    public void onDrawn(DrawTarget target) {
        if (surfaceListener != null) {
            surfaceListener.onDrawn(target);
        }
    }

    public void setSurfaceListener(SurfaceDrawTask2.SurfaceCallback listener) {
        surfaceListener = listener;
    }

    protected SurfaceDrawTask2 createDrawTask(int sourceWidth, int sourceHeight, int desiredFps) {
        LogDispatcher.dispatchLog(TAG, "encoder size: " + sourceWidth + ", " + sourceHeight);
        finished = false;
        return new SurfaceDrawTask2(sourceWidth, sourceHeight, desiredFps);
    }

    protected VideoEncoder createEncoder(VideoSize sourceSize, VideoSize targetSize, final float bitrateFactor, final int maxSize, HashMap<String, Integer> options, boolean isHardwareEncoder) {
        return createEncoderWithOptions(sourceSize, targetSize, bitrateFactor, maxSize, options, isHardwareEncoder, false);
    }

    protected VideoEncoder createEncoderWithOptions(VideoSize sourceSize,
        VideoSize targetSize, final float bitrateFactor, final int maxSize,
        HashMap<String, Integer> options, boolean isHardwareEncoder, boolean isUseTargetForEncoderStart) {

        // The recorder itself is the encoder's callback. Header and bitrate-mode choices come from
        // the overridable hooks isPrependHeaders and getBitrateMode, and
        // isUseTargetForEncoderStart is passed on as setUseOriginalSize.
        return new VideoEncoder.Builder()
            .setSourceSize(sourceSize)
            .setTargetSize(targetSize)
            .setUseOriginalSize(isUseTargetForEncoderStart)
            .setMaxSize(maxSize)
            .setExtraParams(options)
            .setBitrateFactor(bitrateFactor)
            .setListener(this)
            .setPrependHeaders(isPrependHeaders())
            .setUseHardwareEncoder(isHardwareEncoder)
            .setBitrateMode(getBitrateMode())
            .build();
    }

    protected boolean isPrependHeaders() {
        return false;
    }

    /**
     * drawTask must already be assigned. The capturing flag keeps repeated calls from starting a
     * second thread on the same task.
     */
    public void startCapture() {
        if (!capturing && useGlThread) {
            Thread t = new Thread(drawTask, TAG + "capture");
            t.start();
            capturing = true;
        }
    }

    protected void flushEncoder() {
        if (encoder != null)
            encoder.startEncoder();
    }

    /**
     * The listener list is cleared last and set to null, so a stopped recorder ignores later
     * addListener calls and sends no further notifications.
     */
    public void stopCapture() {
        capturing = false;
        started = false;
        surfaceListener = null;
        if (encoder != null) encoder.releaseEncoder();
        if (drawTask != null) {
            drawTask.releaseSelf();
        }
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }

    @Override
    public void onDrawError(int code, String msg) {
        notifyError(code, msg);
    }

    @Override
    public void onFrameEncoded(byte[] bytes, int infoFlags, long stamp) {
        notifyVideoFrame(bytes, infoFlags, stamp);
    }

    @Override
    public void onEncoderReleased() {
        LogDispatcher.dispatchLog(TAG, "Video record finished");
        finished = true;
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onConfigEncoded(byte[] configData, int infoFlags, long stamp) {
        notifyEncodedFrame(configData, infoFlags, stamp);
    }

    @Override
    public void onPreDraw(DrawTarget target) {
        if (surfaceListener != null) {
            surfaceListener.onPreDraw(target);
        }
    }

    /**
     * If the encoder was released before the draw thread came up, the draw task is released at
     * once and onStopped is called; onStopped does nothing here, but subclasses may override it.
     */
    @Override
    public void onStarted() {
        LogDispatcher.dispatchLog(TAG, "on task start: " + finished + ", " + (drawTask != null));
        if (finished && drawTask != null) {
            drawTask.releaseSelf();
            onStopped();
        }
    }

    public void addListener(FrameListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public void setDropFrameMs(int dropFrameMs) {
        setDropFrame(dropFrameMs);
    }

    public void setVideoBitrate(int bitrate) {
        if (encoder != null) {
            encoder.setVideoBitrate(bitrate);
        }
    }

    public void setEncoderSize(int width, int height) {
        if (encoder != null) {
            encoder.setTargetDimensions(width, height);
        }
    }

    public void setEncoderOptions(HashMap<String, Integer> options) {
        if (encoder != null) {
            encoder.setExtraParams(options);
        }
    }

    public void setDropFrame(int dropFrameMs) {
        if (drawTask != null)
            drawTask.setDropFrameMs(dropFrameMs);
    }

    /**
     * Asks the encoder for a sync frame, then schedules a draw 300 ms later. The Handler is
     * created lazily on the calling thread's Looper, so the first call must come from a thread
     * that has one.
     */
    public void restartDrawTask() {
        if (encoder != null) {
            encoder.requestSyncFrame();
            if (handler == null) {
                handler = new Handler();
            }

            // 延迟300ms后重新调度绘制
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (drawTask != null) {
                        drawTask.scheduleDraw();
                    }
                }
            }, 300);
        }
    }

    protected int getBitrateMode() {
        return -1;
    }

    @Override
    public void onError(int errorCode, String errorInfo) {
        notifyError(errorCode, errorInfo);
    }

    /**
     * 获取缓冲区像素
     *
     * @return
     */
    public Bitmap getFrame() {
        // Reads at the draw task's current source size. drawTask must be non-null, and the call
        // must run where a GL context is current.
        return readFrame(drawTask.getWidth(), drawTask.getHeight());
    }

    /**
     * glReadPixels, return frame bitmap
     *
     * @param width
     * @param height
     * @return
     */
    public Bitmap readFrame(int width, int height) {
        XLog.debug(TAG, "getFrame: width = " + width + ", height = " + height);
        // Four bytes per RGBA pixel, so 1280 x 720 needs 3,686,400 bytes.
        ByteBuffer pixelBuf = ByteBuffer.allocateDirect(width * height * 4); // 4 means rgba
        pixelBuf.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) pixelBuf).clear();
        // Rows come back in GL order, bottom row first, and are copied into the bitmap unchanged.
        long p1 = System.currentTimeMillis();
        // read rgba format
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);
        long p2 = System.currentTimeMillis();
        LogDispatcher.dispatchLog(TAG, "glReadPixels cost: " + (p2 - p1) + " ms");

        // NOTE: rgba bitmap
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ((Buffer) pixelBuf).clear();
        // The clear just before this resets the position to 0, so the copy starts at the first
        // pixel.
        bmp.copyPixelsFromBuffer(pixelBuf);
        return bmp;
    }

    // 是否是直角角度
    protected boolean isRightAngle(int rotation) {
        // Only the exact values 0, 90, 180 and 270 pass; -90 or 360 return false.
        if (rotation == 0 || 90 == rotation || 180 == rotation || 270 == rotation) {
            return true;
        }
        return false;
    }

    @Override
    public void onNoFrame() {
        if (surfaceListener != null) {
            surfaceListener.onNoFrame();
        }
    }

    public boolean isCapturing() {
        if (useGlThread) {
            return capturing;
        } else {
            return started;
        }
    }

    protected void updateSize() {
        // Reports nothing until both an encoder and a size listener exist.
        if (encoder != null && sizeListener != null)
            sizeListener.onEncodeParamsChanged(encoder.getEncodedSize().width, encoder.getEncodedSize().height, encoder.getBitrateFactor());
    }

    protected void reportError(int code, String message) {
        notifyError(code, message);
    }

    public void removeListener(FrameListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }
}

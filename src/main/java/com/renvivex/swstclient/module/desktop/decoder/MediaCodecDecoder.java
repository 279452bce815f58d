/*
 * Wraps an asynchronous-mode MediaCodec H.264 decoder that renders into a caller-supplied
 * SurfaceTexture, and runs every codec step as a message on one low-priority HandlerThread.
 * Callers set the texture with setPreviewSurface, call configure and then start, and push frames
 * through inputVideoData. Frames and the codec's free input-buffer indices meet in two queues and
 * are paired into MSG_ON_FRAME_AVAILABLE messages. Output buffers are rendered straight to the
 * surface, and a self-reposting check tells MediaCodecListener when input keeps arriving but
 * output stops. stopFeeding stops the codec for a later reconfigure, while any codec error or
 * requestRelease tears down the codec, surfaces, queue and thread.
 */
package com.renvivex.swstclient.module.desktop.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.util.DeviceUtils;

import app.AppContext;
import media.DpConverter;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Registered as the codec's own callback in configureMediaCodec, so MediaCodec calls the overrides
 * below directly.
 */
public class MediaCodecDecoder extends MediaCodec.Callback {
    protected static final int MSG_RELEASE = 5;
    private static final int MSG_CONFIGURE = 1;
    private static final int MSG_START = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_RELEASE_FULL = 4;
    private static final int MSG_ON_FRAME_AVAILABLE = 6; // 可用数据
    private static final int MSG_CHECK_INPUT_TIMEOUT = 7; // 进程定时器
    /**
     * STATE_STARTING is set by configure and is the only state in which start posts MSG_START. The
     * default 0 of state equals STATE_STOPPED, so a new instance begins there.
     */
    private static final int STATE_STARTING = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_STOPPING = 3;
    private static final int STATE_RELEASED = 4;
    private static final int STATE_STOPPED = 0;
    /**
     * Serves both as the period between timeout checks and as the length of output silence that
     * counts as a stall.
     */
    private static final int TIMEOUT_CHECK_THRESHOLD = 5000; //如果超时没收到数据则回调给上一层，取ms为单位
    /**
     * Static, so the codec.start calls of all instances run one at a time.
     */
    private static final Object mLock = new Object();
    protected String TAG = getClass().getSimpleName();
    private int state;
    private HandlerThread codecThread;
    private int width; //  屏幕大小
    private int height; // 屏幕大小
    private MediaCodec codec;
    private Surface codecSurface;
    protected MediaFormat mediaFormat;
    protected SurfaceTexture surfaceTexture;
    /**
     * Frames waiting for a free input buffer; releaseMediaCodec sets it to null, which
     * inputVideoData treats as released.
     */
    private BlockingQueue<DpConverter> frameQueue;
    /**
     * Input-buffer indices the codec has offered that no frame has claimed yet; stopCodec clears
     * it because indices from before codec.stop are no longer valid.
     */
    private BlockingQueue<Integer> availableInputBuffers;
    /**
     * False until a PPS frame is seen; stopFeeding resets it, so a restarted stream again begins
     * with parameter sets.
     */
    private boolean ppsSent;
    private int inputCount;
    /**
     * Counts frames queued with the codec-config flag, up to two; stopCodec resets it.
     */
    private int sentFrameCount;
    private MediaCodecListener mListener;
    /**
     * Elapsed-realtime stamps of the last rendered output and the last fed frame; zero means none
     * yet, which makes checkOutputTimeout skip the check.
     */
    private long lastOutputTime;
    private long lastInputTime;
    protected Handler handler;

    public MediaCodecDecoder() {
        frameQueue = new LinkedBlockingQueue<>();
        availableInputBuffers = new LinkedBlockingQueue<>();
        initHandler();
    }


    /**
     * Runs on the codec thread and keeps the codec object in its stopped state; the next
     * configureMediaCodec releases it before building a new one. Pending frame and timeout
     * messages are removed so none of them touch the stopped codec, and both queues are emptied.
     */
    private void stopCodec() throws Exception {
        codec.stop();// Set into uninitialized state
        codec.setCallback(null);
        sentFrameCount = 0;
        inputCount = 0;
        //超时定时器清空
        handler.removeMessages(MSG_CHECK_INPUT_TIMEOUT);
        //输入定时器清空
        handler.removeMessages(MSG_ON_FRAME_AVAILABLE);
        clearFrameQueue();
        availableInputBuffers.clear();
        XLog.debug(TAG, "frame queue:" + frameQueue.size());
    }

    private void clearFrameQueue() {
        frameQueue.clear();
    }

    /**
     * Builds a minimal AVC format from the size recorded by configure. It picks the software
     * decoder when any DeviceUtils check matches and the default AVC decoder otherwise, then binds
     * it to a new Surface over surfaceTexture, so setPreviewSurface must have run first.
     */
    private void configureMediaCodec() throws Exception {
        XLog.debug(TAG, "configureMediaCodec mSurface: " + surfaceTexture);
        mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);

        // A codec left stopped by stopFeeding, and its surface, are released before the new one.
        if (codec != null) {
            codec.release();
        }
        if (codecSurface != null) {
            codecSurface.release();
        }

        if (DeviceUtils.isSoftDecodeDeviceType(AppContext.getDeviceInfo().getDeviceType())
                || DeviceUtils.isSoftDecodeModel()
                || DeviceUtils.isSoftDecodePlatform()) {
            XLog.debug(TAG, "configureMediaCodec use soft OMX.google.h264.decoder");
            //软解
            codec = MediaCodec.createByCodecName("OMX.google.h264.decoder");
        } else {
            XLog.debug(TAG, "configureMediaCodec use hard createDecoderByType");
            //硬解
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }

        codecSurface = new Surface(surfaceTexture);
        codec.configure(mediaFormat, codecSurface, null, 0);
        codec.setCallback(this);
    }

    /**
     * An input slot and a frame are only paired when both exist; whichever side arrives first
     * waits in its queue, and the other side's arrival drains it. This and onInputBufferAvailable
     * hold the same lock, so the two sides cannot both wait.
     */
    private synchronized void enqueueFrame(DpConverter avFrame) {
        if (availableInputBuffers.isEmpty()) { // 如果队列为空，需要缓存
            frameQueue.offer(avFrame);
        } else { // 队列中有空位，直接写入
            Message msg = Message.obtain();
            msg.what = MSG_ON_FRAME_AVAILABLE;
            msg.obj = avFrame;
            msg.arg1 = availableInputBuffers.poll();
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the codec thread: copies the frame into the offered buffer from position 0 and
     * returns the frame object to the shared pool once its bytes are copied. The first two frames
     * since the last stop carry BUFFER_FLAG_CODEC_CONFIG; under the gate in inputVideoData these
     * are the SPS and PPS when they arrive in that order.
     */
    private void doOnInputBufferAvailable(MediaCodec mediaCodec, int index, DpConverter avFrame) {
        // Pairs that reach here outside STATE_STARTED are dropped with a log.
        if (state != STATE_STARTED) {
            XLog.error(TAG, "doOnInputBufferAvailable illegal state");
            return;
        }
        try {
            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
            if (avFrame != null) {
                //记录最后一次有效输入的时间，用于超时检测
                lastInputTime = SystemClock.elapsedRealtime();
                int frameSize = avFrame.getLength();
                if (inputCount < 10) {
                    XLog.verbose(TAG, "onInputBufferAvailable: " + frameSize);
                    inputCount++;
                }

                // queueInputBuffer takes microseconds, so the frame timestamp is treated as
                // milliseconds; for example 40 becomes 40000.
                long pts = avFrame.getTimestamp() * 1000L;
                inputBuffer.rewind();
                inputBuffer.put(avFrame.getData(), 0, frameSize);
                inputBuffer.rewind();
                AppContext.getFramePool().recycle(avFrame);

                // With sentFrameCount at 0 and then 1, frames go out with the config flag and the
                // count steps to 1 and then 2; from 2 on, frames go out unflagged.
                if (sentFrameCount > 1) {
                    mediaCodec.queueInputBuffer(index, 0, frameSize, pts, 0);
                } else {
                    mediaCodec.queueInputBuffer(index, 0, frameSize, pts, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                    sentFrameCount++;
                }
            } else {
                // A null frame still returns the slot to the codec, as an empty buffer.
                mediaCodec.queueInputBuffer(index, 0, 0, 0, 0);
            }
        } catch (Exception e) {
            onCodecError(e);
        }
    }

    /**
     * Called from the constructor, so the thread and handler exist before any public method posts
     * to them. Each message type maps to one private step, and any exception thrown by a step goes
     * to onCodecError.
     */
    private void initHandler() {
        XLog.debug(TAG, "initHandler");
        codecThread = new HandlerThread(TAG + hashCode());
        codecThread.setPriority(Thread.MIN_PRIORITY);
        codecThread.start();
        XLog.debug(TAG, "Looper prepare");
        handler = new Handler(codecThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case MSG_CONFIGURE:
                            configureMediaCodec();
                            break;
                        case MSG_START:
                            startMediaCodec();
                            break;
                        case MSG_STOP:
                            stopCodec();
                            break;
                        case MSG_RELEASE_FULL:
                            releaseMediaCodec();
                            break;
                        case MSG_RELEASE:
                            onReleaseHook();
                            break;

                        case MSG_ON_FRAME_AVAILABLE:
                            doOnInputBufferAvailable(codec, msg.arg1, (DpConverter) msg.obj);
                            break;
                        case MSG_CHECK_INPUT_TIMEOUT:
                            checkOutputTimeout();
                            break;
                    }
                } catch (Exception e) {
                    onCodecError(e);
                }
            }
        };
        XLog.debug(TAG, "initHandler end");
    }

    /**
     * Assumes a four-byte start code, so byte 4 is the NAL header; its low five bits are the H.264
     * NAL unit type, 8 for a PPS (for example 0x68 & 0x1F = 8).
     */
    private boolean isPps(DpConverter data) {
        if ((data != null) && ((data.getData()[4]) & 0x1F) == 8) {
            XLog.debug(TAG, "is pps: " + data.getLength());
            return true;
        }
        return false;
    }

    /**
     * The same check for type 7, the SPS (for example 0x67 & 0x1F = 7).
     */
    private boolean isSps(DpConverter data) {
        if ((data != null) && ((data.getData()[4]) & 0x1F) == 7) {
            XLog.debug(TAG, "is sps: " + data.getLength());
            return true;
        }
        return false;
    }

    /**
     * Every failure path ends here: the listener hears of it first, then a full release is posted,
     * so after any error the instance's thread stops handling work.
     */
    private void onCodecError(Exception e) {
        e.printStackTrace();
        XLog.debug(TAG, "onError:" + e);
        if (mListener != null) {
            mListener.onError(e);
        }
        requestRelease();
    }

    /**
     * Reposts itself first, so the check repeats every 5000 ms even when it returns early. It
     * reports a stall only when output has been silent longer than the threshold while a frame
     * went in within the last 100 ms. At now 20000, lastOutputTime 14000 and lastInputTime 19950
     * it fires; with lastInputTime 19800 it does not.
     */
    private void checkOutputTimeout() {
        handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_INPUT_TIMEOUT), TIMEOUT_CHECK_THRESHOLD);
        //如果超时没收到数据则回调给上一层，取ms为单位
        long now = SystemClock.elapsedRealtime();
        if ((lastInputTime == 0) || (lastOutputTime == 0)) {
            XLog.error(TAG, "onHandleOutPutNoFrame return mLastOutputTime:" + lastOutputTime + " mLastInputTime:" + lastInputTime);
            return;
        }
        if (now - lastOutputTime > TIMEOUT_CHECK_THRESHOLD) {
            if (now - lastInputTime < 100) {
                if (mListener != null) {
                    XLog.error(TAG, "onHandleOutPutNoFrame no frame");
                    mListener.onOutputNoFrame();
                }
            }
        }
    }


    /**
     * The state becomes STARTED only after codec.start returns; the first timeout check is posted
     * right away and then keeps itself going.
     */
    private void startMediaCodec() {
        synchronized (mLock) {
            codec.start();
        }
        state = STATE_STARTED;
        handler.sendMessage(handler.obtainMessage(MSG_CHECK_INPUT_TIMEOUT));//超时检测机制
        XLog.debug(TAG, "start end");
    }

    /**
     * Only records the size and moves to STATE_STARTING on the caller's thread. The codec is built
     * later on the codec thread, so a start issued right after still finds MSG_CONFIGURE ahead of
     * it in the queue.
     */
    public void configure(int width, int height) {
        XLog.debug(TAG, "configure width:" + width + ", height:" + height);
        this.state = STATE_STARTING;
        this.width = width;
        this.height = height;
        handler.sendMessage(handler.obtainMessage(MSG_CONFIGURE));
    }

    /**
     * Mirror of enqueueFrame: an index with no frame waiting is parked, otherwise the oldest
     * waiting frame is paired with it.
     */
    @Override
    public synchronized void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int index) {
        if (frameQueue.isEmpty()) { // 如果队列为空，需要缓存
            availableInputBuffers.add(index);

        } else { // 队列中有数据，直接写入
            Message msg = Message.obtain();
            msg.what = MSG_ON_FRAME_AVAILABLE;
            msg.obj = frameQueue.poll();
            msg.arg1 = index;
            handler.sendMessage(msg);
        }
    }

    /**
     * Frames are accepted in STATE_STARTING too and wait in frameQueue until the codec offers
     * buffers; in STOPPING or RELEASED, or once frameQueue is gone, they go straight back to the
     * pool.
     */
    public void inputVideoData(DpConverter avFrame) {
        if (state == STATE_STOPPING || state == STATE_RELEASED || frameQueue == null) {
            AppContext.getFramePool().recycle(avFrame);
            XLog.error(TAG, "inputVideoData return");
            return;
        }
        // Until a PPS has been seen, every frame except SPS and PPS goes back to the pool unused,
        // so decoding starts on parameter sets.
        if (!ppsSent) {
            if (isSps(avFrame)) {
                enqueueFrame(avFrame);
            } else if (isPps(avFrame)) {
                enqueueFrame(avFrame);
                ppsSent = true;
            } else {
                AppContext.getFramePool().recycle(avFrame);
            }
            return;
        }

        enqueueFrame(avFrame);
    }

    @Override
    public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
        onCodecError(e);
    }

    /**
     * Passing true renders the buffer to the codec surface over the preview SurfaceTexture; the
     * timestamp taken first feeds the stall check.
     */
    @Override
    public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int index,
                                        @NonNull MediaCodec.BufferInfo info) {
        lastOutputTime = SystemClock.elapsedRealtime();
        try {
            mediaCodec.releaseOutputBuffer(index, true);
        } catch (Exception e) {
            onCodecError(e);
        }
    }

    @Override
    public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec,
                                      @NonNull MediaFormat mediaFormat) {
        // The decoder's reported output size is forwarded through notifyOutputSizeChanged, which
        // subclasses may override.
        int outputWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        int outputHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        notifyOutputSizeChanged(outputWidth, outputHeight);
    }

    protected void notifyOutputSizeChanged(int width, int height) {
        if (mListener != null) {
            mListener.onOutputSizeChanged(width, height);
        }
    }

    public void setMediaCodecListener(MediaCodecListener listener) {
        mListener = listener;
    }

    /**
     * Posted rather than run inline, so the release happens on the codec thread after the messages
     * already queued.
     */
    public void requestRelease() {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_RELEASE_FULL));
        }
    }

    /**
     * Releases the codec, its Surface and the preview texture, drops the frame queue and quits the
     * looper. Looper.quit discards messages still queued behind it, and posts made afterwards are
     * not handled.
     */
    public void releaseMediaCodec() {
        XLog.debug(TAG, "releaseMediaCodec");
        if (codec != null) {
            XLog.debug(TAG, "release MediaCodec");
            codec.release();
            codec = null;
        }
        if (codecSurface != null) {
            codecSurface.release();
            codecSurface = null;
        }

        if (surfaceTexture != null) {
            XLog.debug(TAG, "release surface");
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (frameQueue != null) {
            frameQueue.clear();
            frameQueue = null;
        }
        state = STATE_RELEASED;
        codecThread.quit();
    }

    /**
     * An earlier texture that differs from the new one is released here on the caller's thread,
     * while passing the same texture keeps it. The next configure reads the new texture, and
     * MSG_RELEASE only runs onReleaseHook, which is empty here.
     */
    public void setPreviewSurface(SurfaceTexture surfaceTexture) {
        XLog.debug(TAG, "setDisplaySurface===");
        if (this.surfaceTexture != null && this.surfaceTexture != surfaceTexture) {
            this.surfaceTexture.release();
        }
        this.surfaceTexture = surfaceTexture;
        handler.sendMessage(handler.obtainMessage(MSG_RELEASE));
    }

    protected void onReleaseHook() {
    }

    /**
     * Outside STATE_STARTING, for example on a second call after the codec has started, it only
     * logs.
     */
    public void start() {
        XLog.debug(TAG, "start");
        if (state == STATE_STARTING) {
            handler.sendMessage(handler.obtainMessage(MSG_START));
        } else {
            XLog.error(TAG, "start in illegal state of " + state);
        }
    }

    /**
     * STATE_STOPPING is set at once, so inputVideoData rejects frames before MSG_STOP reaches the
     * codec thread; a later configure and start rebuild the codec from that stopped state.
     */
    public void stopFeeding() {
        ppsSent = false;
        state = STATE_STOPPING;
        handler.sendMessage(handler.obtainMessage(MSG_STOP));
    }

    public interface MediaCodecListener {
        void onOutputSizeChanged(int width, int height);

        void onError(Exception e);

        void onOutputNoFrame();
    }
}

package com.renvivex.swstclient.module.screen.helper;

import android.media.projection.MediaProjection;

import com.renvivex.libscreencamera.MediaCodecInitException;
import com.renvivex.libscreencamera.base.BaseRecorder;
import com.renvivex.libscreencamera.base.FrameListener;
import com.renvivex.libscreencamera.base.VideoEncoder;
import com.renvivex.libscreencamera.recorders.ScreenRecorder;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.helper.BitrateController;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.network.StreamClient;

import app.AppContext;

/**
 * Streams the phone's screen, and its sound when asked, to the receiver: a ScreenRecorder encodes
 * the projection to H.264 and the frames go out on the stream channel. While the channel is
 * congested the bitrate controller lowers the bitrate, and raises it again once it clears.
 */
public class ScreenMirrorController implements FrameListener, VideoEncoder.EncodeStatsListener,
        BitrateController.BitrateListener {

    private static final String TAG = "ScreenMirrorController";

    private MediaProjection mediaProjection;
    private ScreenRecorder recorder;
    private AudioCapture audioCapture;
    private boolean audioCaptureActive = true;
    private final BitrateController bitrateController = new BitrateController(this);

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public boolean isRunning() {
        return recorder != null;
    }

    /**
     * Starts recording at (about) width x height for the receiver; nothing happens while running
     * or without a projection.
     */
    public void startScreen(int width, int height, float bitrateFactor, boolean audio, boolean adts) {
        if (recorder != null || mediaProjection == null) {
            return;
        }
        XLog.info(TAG, "start " + width + "x" + height + " bitrate factor " + bitrateFactor + " audio " + audio);
        try {
            recorder = new ScreenRecorder(mediaProjection, DeviceUtils.getScreenWidth(), DeviceUtils.getRealScreenHeight(),
                    width, height, ScreenRecorder.DEFAULT_MAX_SIZE, null, true, bitrateFactor, true, BaseRecorder.DEFAULT_FPS);
        } catch (MediaCodecInitException e) {
            XLog.errorWithThrowable(TAG, "no encoder", e);
            return;
        }
        recorder.addListener(this);
        recorder.setSizeListener(this);
        recorder.startCapture();
        bitrateController.start();
        if (audio) {
            audioCapture = new AudioCapture(mediaProjection, adts);
            audioCapture.setActive(audioCaptureActive);
            audioCapture.start();
        }
    }

    /**
     * The screen now has this size (it turned): the recording follows.
     */
    public void adjustResolution(int width, int height) {
        if (recorder != null) {
            recorder.changeSize(width, height);
        }
    }

    /**
     * A new stream size, applied with an encoder restart.
     */
    public void changeResolution(int width, int height) {
        if (recorder != null) {
            recorder.changeResolutionAndRestart(width, height);
        }
    }

    /**
     * A new stream size, applied without a restart.
     */
    public void applyStreamParams(int width, int height) {
        if (recorder != null) {
            recorder.changeResolution(width, height);
        }
    }

    public void setBitrateFactor(float bitrateFactor) {
        if (recorder != null) {
            recorder.setQuality(bitrateFactor);
        }
    }

    public void setBitrateBps(int bitrate) {
        if (recorder != null) {
            recorder.setVideoBitrate(bitrate);
        }
    }

    public void setDropFrameMs(int dropFrameMs) {
        if (recorder != null) {
            recorder.setDropFrameMs(dropFrameMs);
        }
    }

    public void requestKeyFrame() {
        if (recorder != null) {
            recorder.requestKeyFrame();
        }
    }

    public void resume() {
        if (recorder != null) {
            recorder.resume();
        }
    }

    /**
     * Sound is captured only while the captured content is visible.
     */
    public void setAudioCaptureActive(boolean active) {
        audioCaptureActive = active;
        if (audioCapture != null) {
            audioCapture.setActive(active);
        }
    }

    /**
     * Stops recording; a later startScreen starts afresh.
     */
    public void flushRecorder() {
        bitrateController.stop();
        if (recorder != null) {
            recorder.stopCapture();
            recorder = null;
        }
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture = null;
        }
    }

    @Override
    public void onError(int code, String msg) {
        XLog.error(TAG, "recorder error " + code + ": " + msg);
    }

    @Override
    public void onVideoFrame(byte[] frame, int flags, long timestampUs) {
        StreamClient sender = AppContext.getStreamSender();
        if (sender.isWritable()) {
            bitrateController.recordSample();
        } else {
            bitrateController.recordDrop();
        }
        sender.sendFrame(StreamClient.TYPE_VIDEO, frame, frame.length, null, true);
    }

    @Override
    public void onEncodedFrame(byte[] config, int flags, long timestampUs) {
        AppContext.getStreamSender().sendConfig(TAG, config, config.length);
    }

    @Override
    public void onEncodeParamsChanged(int width, int height, float bitrateFactor) {
        bitrateController.setMaxBitrate((int) (width * height * bitrateFactor));
    }

    @Override
    public void onBitrateChanged(int newBitrate) {
        setBitrateBps(newBitrate);
    }
}

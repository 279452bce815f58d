package camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.renvivex.libscreencamera.MediaCodecInitException;
import com.renvivex.libscreencamera.base.BaseRecorder;
import com.renvivex.libscreencamera.base.VideoEncoder;
import com.renvivex.libscreencamera.recorders.Recorder;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.util.AppConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import render.FrameSession;
import render.VideoSize;
import sessionlistener.FrameSessionListener;

/**
 * The camera counterpart of ScreenRecorder: the back camera (Camera2) draws into the preview
 * (the TextureView this recorder listens to) and into the draw task's texture, which feeds the
 * encoder's input surface through a frame session. Encoded frames go to the FrameSessionListeners;
 * while paused the recorder passes none on.
 */
public class CameraRecorder extends BaseRecorder implements TextureView.SurfaceTextureListener {

    private static final String TAG = "CameraRecorder";

    /** Clarity codes: HD and smooth. */
    public static final int CLARITY_HD = 289;
    public static final int CLARITY_SMOOTH = 290;
    /** setFlashlight codes: on and off. */
    public static final int FLASHLIGHT_ON = 273;
    public static final int FLASHLIGHT_OFF = 274;
    /** onError code: the app may not use the camera. */
    public static final int ERROR_PERMISSION = 10;

    /**
     * The recorder can take frames again (its camera opened, or its encoder started): it asks to
     * be resumed.
     */
    public interface Listener {
        void onResumeRequested();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write because callbacks iterate the list while listeners are added or cleared. Each
     * loop sees a snapshot.
     */
    private final List<FrameSessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    private Listener cameraListener;
    private Recorder.Listener recorderListener;
    /**
     * Volatile because these are set on the main handler and read from encoder callbacks.
     */
    private volatile FrameSession session;
    private volatile boolean paused;
    private boolean torch;
    private boolean released;
    private Surface previewSurface;
    private CameraDevice camera;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder request;

    public CameraRecorder(Context context, int clarity, int width, int height) throws MediaCodecInitException {
        this.context = context;
        VideoSize size = new VideoSize(width, height);
        encoder = createEncoder(size, size, bitrateFactor(clarity), Math.min(width, height), null, true);
        // A constructed recorder therefore always has a non-null encoder.
        if (encoder == null) {
            throw new MediaCodecInitException();
        }
        drawTask = createDrawTask(width, height, DEFAULT_FPS);
        drawTask.setListener(this);
    }

    private static float bitrateFactor(int clarity) {
        // Any code other than CLARITY_SMOOTH, including unknown ones, gets the better scale.
        return clarity == CLARITY_SMOOTH ? AppConstants.ClarityOption.ORDINARY_SCALE : AppConstants.ClarityOption.BETTER_SCALE;
    }

    public void addListener(FrameSessionListener listener) {
        sessionListeners.add(listener);
    }

    public void setCameraListener(Listener listener) {
        cameraListener = listener;
    }

    public void setRecorderListener(Recorder.Listener listener) {
        recorderListener = listener;
    }

    /**
     * Hears the encoder's size and bitrate factor each time it starts.
     */
    public void setEncodeStatsListener(VideoEncoder.EncodeStatsListener listener) {
        sizeListener = listener;
    }

    // ---- preview surface: the camera runs while it exists ----

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        previewSurface = new Surface(surface);
        startCapture();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the texture. The camera is closed first so
        // it stops drawing into it.
        closeCamera();
        previewSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * The draw task runs: the encoder starts with a session on its input surface, and the camera
     * opens.
     */
    @Override
    public void onStarted() {
        super.onStarted();
        // A draw task that starts after release() opens nothing and adds no session.
        if (released) {
            return;
        }
        addSession();
        flushEncoder();
        // Posted, so openCamera and every camera callback run on the main thread.
        handler.post(this::openCamera);
        onEncoderStarted();
    }

    @Override
    public void onEncoderRestarted() {
        addSession();
        onEncoderStarted();
    }

    /**
     * A new session for each encoder start: the draw task releases a removed session's surface
     * whenever it gets to it, so a session is never reused for the next input surface.
     */
    private void addSession() {
        FrameSession session = new FrameSession();
        session.setRecorder(this);
        session.setInputSurface(encoder.getInputSurface());
        session.setWidth(encoder.getEncodedSize().width);
        session.setHeight(encoder.getEncodedSize().height);
        // A new session inherits the current pause state.
        session.setEnabled(!paused);
        // Set before the target is added, so pause(), resume() and restartEncoder() act on this
        // session at once.
        this.session = session;
        drawTask.addTargetAsync(session);
    }

    private void onEncoderStarted() {
        updateSize();
        if (recorderListener != null) {
            recorderListener.onPauseRequested();
        }
        if (cameraListener != null) {
            cameraListener.onResumeRequested();
        }
    }

    private void openCamera() {
        // Also makes repeated openCamera posts harmless once a device is held.
        if (released || previewSurface == null || camera != null) {
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            reportError(ERROR_PERMISSION, "no camera permission");
            return;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String id = backCamera(manager);
            if (id == null) {
                reportError(3, "no camera");
                return;
            }
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    // release() can come while the open is pending. The device is then closed
                    // instead of kept.
                    if (released) {
                        device.close();
                        return;
                    }
                    camera = device;
                    startCameraSession();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                    camera = null;
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    device.close();
                    camera = null;
                    reportError(4, "camera error " + error);
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            reportError(ERROR_PERMISSION, "open camera: " + e);
        }
    }

    private static String backCamera(CameraManager manager) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        // Falls back to the first camera when none faces back. Returns null only when the device
        // has no cameras.
        return ids.length > 0 ? ids[0] : null;
    }

    private void startCameraSession() {
        Surface drawSurface = new Surface(drawTask.getSurfaceTexture());
        try {
            request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            request.addTarget(previewSurface);
            request.addTarget(drawSurface);
            // Every target added to the request must also be in this output list, or the session
            // cannot be configured.
            camera.createCaptureSession(Arrays.asList(previewSurface, drawSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    captureSession = configured;
                    // Applies a torch state set before the session existed, since repeat() did
                    // nothing then.
                    repeat();
                    if (cameraListener != null) {
                        cameraListener.onResumeRequested();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                    reportError(5, "camera session failed");
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            reportError(5, "camera session: " + e);
        }
    }

    /**
     * Sends the capture request again with the current torch and focus settings.
     */
    private void repeat() {
        if (captureSession == null) {
            return;
        }
        // The one builder is reused, so these settings are written again before every build.
        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        request.set(CaptureRequest.FLASH_MODE, torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        try {
            captureSession.setRepeatingRequest(request.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            XLog.warn(TAG, "capture request: " + e);
        }
    }

    private void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }

    // ---- what the camera screen and its helper ask ----

    /**
     * FLASHLIGHT_ON or FLASHLIGHT_OFF.
     */
    public void setFlashlight(int state) {
        // Any value other than FLASHLIGHT_ON turns the torch off.
        torch = state == FLASHLIGHT_ON;
        repeat();
    }

    /**
     * Focuses once on what the camera sees now.
     */
    public void focus() {
        if (captureSession == null) {
            return;
        }
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            captureSession.capture(request.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            XLog.warn(TAG, "focus: " + e);
        }
        // Reset to IDLE so later repeat() builds do not trigger focus again.
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
    }

    /**
     * A clarity (CLARITY_HD or CLARITY_SMOOTH): the encoder restarts at its bitrate.
     */
    public void setBitrate(int clarity) {
        encoder.setBitrateFactor(bitrateFactor(clarity));
        restartEncoder();
    }

    /**
     * The frame size the receiver wants; it takes effect at the next restartEncoder().
     */
    public void setResolution(int width, int height) {
        setEncoderSize(width, height);
    }

    /**
     * Encoder parameters (MediaFormat keys) for the running encoder and its next start.
     */
    public void updateParams(HashMap<String, Integer> params) {
        setEncoderOptions(params);
    }

    /**
     * Restarts the encoder once the caller's current step is done (a new size or bitrate applies
     * from its next start).
     */
    public void restartEncoder() {
        // Checked when the post runs, not when it was made. A stop or release in between still
        // cancels it.
        handler.post(() -> {
            if (session == null || released) {
                return;
            }
            // The old session is removed before the restart. onEncoderRestarted adds a fresh one
            // for the new input surface.
            drawTask.removeTargetAsync(session);
            encoder.requestRestart();
        });
    }

    public void requestKeyFrame() {
        try {
            // Thrown when the encoder is not running; the error is only logged.
            encoder.requestSyncFrame();
        } catch (IllegalStateException e) {
            XLog.warn(TAG, "key frame: " + e);
        }
    }

    /**
     * A frame did not reach the receiver: the next one is a key frame, so its picture recovers.
     */
    public void onSendFailed() {
        requestKeyFrame();
    }

    public void pause() {
        paused = true;
        if (session != null) {
            session.setEnabled(false);
        }
    }

    public void resume() {
        paused = false;
        if (session != null) {
            session.setEnabled(true);
        }
    }

    /**
     * Ends the frame session: the camera and the encoder stop until the encoder restarts.
     */
    public void stop() {
        closeCamera();
        if (session != null) {
            drawTask.removeTargetAsync(session);
        }
        // Listeners get the last session, which stop() leaves set. It is null if the encoder never
        // started.
        encoder.releaseEncoder();
        for (FrameSessionListener listener : sessionListeners) {
            listener.onSessionFinished(session);
        }
    }

    public void release() {
        // Set first, so pending camera and draw callbacks see it and back out.
        released = true;
        closeCamera();
        // Cleared before stopCapture, so no listener hears frames or errors raised during
        // teardown.
        sessionListeners.clear();
        stopCapture();
    }

    // ---- the encoder's output ----

    @Override
    public void onFrameEncoded(byte[] data, int flags, long timestampUs) {
        // Frames are dropped while paused, but onConfigEncoded below still passes config data on.
        if (paused) {
            return;
        }
        for (FrameSessionListener listener : sessionListeners) {
            listener.onFrameEncoded(data, data.length, timestampUs);
        }
    }

    @Override
    public void onConfigEncoded(byte[] data, int flags, long timestampUs) {
        for (FrameSessionListener listener : sessionListeners) {
            listener.onConfigEncoded(data, data.length, timestampUs);
        }
    }

    @Override
    protected void reportError(int code, String message) {
        // Posted, so listeners always hear errors on the main thread, whatever thread reported
        // them.
        handler.post(() -> {
            for (FrameSessionListener listener : sessionListeners) {
                listener.onError(code, message);
            }
        });
    }

    @Override
    public void onDrawError(int code, String message) {
        reportError(code, message);
    }

    @Override
    public void onError(int code, String message) {
        reportError(code, message);
    }
}

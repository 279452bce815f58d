/*
 * Keeps three pieces of live-stream state (connection, local living status and app visibility) and
 * turns public calls and recorder callbacks into calls on the bound CameraRecorder and posts on
 * the EventBus. Streaming means Connected, Living and Foreground at once. Only then do bitrate and
 * resolution changes reach the recorder directly; otherwise a bitrate waits in pendingBitrate
 * until a start, connect, foreground or resolution path pushes it. A width above zero marks the
 * resolution as known and gates the resume and restart steps in onConnected, start and the
 * visibility handlers. A BitrateController created here reports back through onBitrateChanged, and
 * StatusSnapshot lets the whole state be saved and restored as plain strings and ints.
 */
package com.renvivex.swstclient.module.camera.helper;

import camera.CameraRecorder;
import com.renvivex.libscreencamera.base.VideoEncoder;
import com.renvivex.libscreencamera.recorders.Recorder;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.component.action.CameraAction;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.helper.BitrateController;

import java.util.HashMap;

/**
 * Tracks the connection, living and visibility state of the camera live stream
 * and drives the bound recorder accordingly.
 */
public class CameraLivingStatusHelper implements BitrateController.BitrateListener, VideoEncoder.EncodeStatsListener, CameraRecorder.Listener, Recorder.Listener {
    private static final String TAG = "CameraLivingStatusHelper";

    /**
     * Connecting is set by start() after it posts the start action and lasts until onConnected; it
     * counts as not streaming but also as not inactive.
     */
    private enum ConnectionState {
        Connected,
        Disconnected,
        Connecting
    }

    private enum AppVisibility {
        Foreground,
        Background
    }

    public enum LocalStatus {
        Living,
        Paused,
        Stopped
    }

    private ConnectionState connectionState = ConnectionState.Disconnected;
    private LocalStatus livingStatus = LocalStatus.Stopped;
    private AppVisibility visibility = AppVisibility.Foreground;
    private int width;
    private int height;
    /**
     * Sent as arg1 of every change-direction action; starts at 1.
     */
    private int direction = 1;
    /**
     * Bitrate waiting for the next apply step; 0 means none is pending, and applyPendingBitrate
     * resets it to 0 once sent.
     */
    private int pendingBitrate;
    private CameraRecorder recorder;
    private BitrateController bitrateController;

    /**
     * Start of the current 40 ms window for throttleUpdate, set by markStart and by each recorded
     * drop.
     */
    private long lastUpdateTime = 0;

    /**
     * The recorder is bound before the bitrate controller exists, and the controller gets this
     * helper as its listener, so its bitrate decisions come back through onBitrateChanged.
     */
    public CameraLivingStatusHelper(CameraRecorder recorder) {
        bindRecorder(recorder);

        bitrateController = new BitrateController(this);
    }

    /**
     * Bind the recorder
     *
     * @param recorder - Recorder to be bind
     */
    public void bindRecorder(CameraRecorder recorder) {
        this.recorder = recorder;
        // A null recorder just clears the reference; every later recorder call is null-guarded, so
        // the helper keeps tracking state without one.
        if (this.recorder == null) {
            return;
        }
        // Registers this helper for the camera, recorder and encode-stats callbacks implemented at
        // the end of this class.
        this.recorder.setCameraListener(this);
        this.recorder.setRecorderListener(this);
        this.recorder.setEncodeStatsListener(this);
    }

    /**
     * Unbind the recorder
     */
    public void unbindRecorder() {
        // Only the reference is dropped; the state fields keep their values for a later
        // bindRecorder.
        this.recorder = null;
    }

    public LocalStatus getLivingStatus() {
        return livingStatus;
    }

    /**
     * Opens the first throttle window and records a sample with the controller.
     */
    public void markStart() {
        lastUpdateTime = System.currentTimeMillis();

        bitrateController.recordSample();
    }

    /**
     * Runs the work a start() deferred while connecting: if Living with a known width, it sets the
     * resolution and restarts the encoder, flushes any pending bitrate and re-sends the direction.
     * The check runs before the state becomes Connected, and visibility is not consulted here.
     */
    public void onConnected() {
        if (livingStatus == LocalStatus.Living && width > 0) {
            applyResolution();
            applyPendingBitrate();
            Action action = new CameraAction<>("CameraLogic.action_change_direction");
            action.setArg1(direction);
            EventBus.getInstance().post(action);
        }
        connectionState = ConnectionState.Connected;
    }

    public void stop() {
        if (recorder != null) {
            recorder.stop();
        }
    }

    /**
     * Records at most one drop per 40 ms window: with markStart at t, a call at t+30 is ignored,
     * and one at t+50 records a drop and moves the window start to t+50.
     */
    public void throttleUpdate() {
        if (System.currentTimeMillis() - lastUpdateTime > 40) {
            bitrateController.recordDrop();
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * While not streaming, the value replaces any earlier pending one, so only the last bitrate
     * set while paused or in background is kept.
     */
    public void setBitrate(int bitrate) {
        if (isStreaming() && recorder != null) {
            recorder.setBitrate(bitrate);
        } else {
            pendingBitrate = bitrate;
        }
    }

    /**
     * Dimensions are always stored; when streaming, the encoder restarts at once with them and the
     * direction is re-sent, otherwise the next onConnected or start uses them.
     */
    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
        if (isStreaming()) {
            applyResolution();
            applyPendingBitrate();

            Action action = new CameraAction<>("CameraLogic.action_change_direction");
            action.setArg1(direction);
            EventBus.getInstance().post(action);
        }
    }

    public void setDirection(int direction) {
        this.direction = direction;
        if (isStreaming()) {
            Action action = new CameraAction<>("CameraLogic.action_change_direction");
            action.setArg1(this.direction);
            EventBus.getInstance().post(action);
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a name that is not a constant, so the
     * strings must match the names createSnapshot writes. Only fields are written; no recorder
     * call is made.
     */
    public void restoreSnapshot(StatusSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        this.livingStatus = LocalStatus.valueOf(snapshot.getLivingStatus());
        this.connectionState = ConnectionState.valueOf(snapshot.getConnection());
        this.visibility = AppVisibility.valueOf(snapshot.getVisibility());
        this.width = snapshot.getWidth();
        this.height = snapshot.getHeight();
        this.direction = snapshot.getDirection();
        this.pendingBitrate = snapshot.getBitrate();
    }

    /**
     * The bitrate stored is pendingBitrate, which is 0 once it has been applied.
     */
    public StatusSnapshot createSnapshot() {
        return new StatusSnapshot(livingStatus.name(), connectionState.name(), visibility.name(), width, height, direction, pendingBitrate);
    }

    /**
     * Capture is paused only when it was running (Living, Connected, width known); visibility
     * changes after that check, so isStreaming is false from here on.
     */
    public void onBackground() {
        if (bitrateController != null) {
            bitrateController.pause();
        }
        if (livingStatus == LocalStatus.Living && connectionState == ConnectionState.Connected && width > 0) {
            pauseCapture();
        }
        visibility = AppVisibility.Background;
    }

    /**
     * Mirrors onBackground: the direction is posted before capture resumes, and then a bitrate
     * held while in background is applied.
     */
    public void onForeground() {
        if (bitrateController != null) {
            bitrateController.resume();
        }
        if (livingStatus == LocalStatus.Living && connectionState == ConnectionState.Connected && width > 0) {
            Action action = new CameraAction<>("CameraLogic.action_change_direction");
            action.setArg1(direction);
            EventBus.getInstance().post(action);
            resumeCapture();
            applyPendingBitrate();
        }
        visibility = AppVisibility.Foreground;
    }

    private boolean isStreaming() {
        return connectionState == ConnectionState.Connected && livingStatus == LocalStatus.Living && visibility == AppVisibility.Foreground;
    }

    /**
     * Not the negation of isStreaming: Connecting counts as neither streaming nor inactive, so
     * onPauseRequested leaves capture running during connection.
     */
    private boolean isInactive() {
        return visibility == AppVisibility.Background || livingStatus != LocalStatus.Living || connectionState == ConnectionState.Disconnected;
    }

    /**
     * Three cases. Disconnected posts the start action and waits in Connecting for onConnected.
     * Connected with a known width resumes a Paused capture or, from Stopped, sets the resolution
     * and restarts the encoder, then re-sends the direction. Connecting, or no width, leaves the
     * recorder alone. Living is set in every case.
     */
    public void start() {
        if (connectionState == ConnectionState.Disconnected) {
            Action action = new CameraAction<>("CameraLogic.action_start");
            EventBus.getInstance().post(action);
            connectionState = ConnectionState.Connecting;
        } else if (connectionState == ConnectionState.Connected && width > 0) {
            if (livingStatus == LocalStatus.Paused) {
                resumeCapture();
                applyPendingBitrate();
            } else if (livingStatus == LocalStatus.Stopped) {
                applyResolution();
                applyPendingBitrate();
            }
            Action action = new CameraAction<>("CameraLogic.action_change_direction");
            action.setArg1(direction);
            EventBus.getInstance().post(action);
        }
        livingStatus = LocalStatus.Living;
    }

    /**
     * Paused is kept only while Connected; otherwise the status drops to Stopped, so a later start
     * applies the resolution again instead of merely resuming.
     */
    public void pause() {
        if (livingStatus == LocalStatus.Living && connectionState == ConnectionState.Connected) {
            pauseCapture();
        }
        if (connectionState == ConnectionState.Connected) {
            livingStatus = LocalStatus.Paused;
        } else {
            livingStatus = LocalStatus.Stopped;
        }
    }

    public void resumeIfStreaming() {
        if (isStreaming()) {
            resumeCapture();
        }
    }

    public void pauseIfStreaming() {
        if (isStreaming()) {
            pauseCapture();
        }
    }

    /**
     * Acts only when the snapshot was taken while Connected with positive dimensions; the
     * resolution applied comes from this helper's own width and height fields, not from the
     * snapshot.
     */
    public void restoreResolution(StatusSnapshot snapshot) {
        if (snapshot == null || recorder == null) {
            return;
        }
        if (ConnectionState.Connected.name().equals(snapshot.getConnection())) {
            if (snapshot.getWidth() > 0 && snapshot.getHeight() > 0) {
                applyResolution();
                applyPendingBitrate();
            }
        }
    }

    private void resumeCapture() {
        if (recorder != null) {
            recorder.resume();
        }
    }

    private void pauseCapture() {
        if (recorder != null) {
            recorder.pause();
        }
    }

    /**
     * Zero doubles as the no-pending marker, so a pending bitrate of 0 is never sent.
     */
    private void applyPendingBitrate() {
        if (pendingBitrate != 0 && recorder != null) {
            recorder.setBitrate(pendingBitrate);
            pendingBitrate = 0;
        }
    }

    /**
     * setResolution is always followed by restartEncoder here, so every size change goes through
     * an encoder restart.
     */
    private void applyResolution() {
        if (recorder == null) {
            return;
        }
        recorder.setResolution(width, height);
        recorder.restartEncoder();
    }

    /**
     * Immutable copy of the helper state with the enums stored as their names; PendingStatusHolder
     * keeps one of these.
     */
    public static class StatusSnapshot {
        private final String livingStatus;
        private final String connection;
        private final String visibility;
        private final int width;
        private final int height;
        private final int direction;
        private final int bitrate;

        public StatusSnapshot(String livingStatus, String connection, String visibility, int width, int height, int direction, int bitrate) {
            this.livingStatus = livingStatus;
            this.connection = connection;
            this.visibility = visibility;
            this.width = width;
            this.height = height;
            this.direction = direction;
            this.bitrate = bitrate;
        }

        public String getVisibility() {
            return visibility;
        }

        public int getBitrate() {
            return bitrate;
        }

        public String getConnection() {
            return connection;
        }

        public String getLivingStatus() {
            return livingStatus;
        }

        public int getDirection() {
            return direction;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    @Override
    public void onBitrateChanged(int bitrate) {
        XLog.info(TAG, "onBitrateShouldChange: " + bitrate);
        if (recorder == null) {
            return;
        }
        try {
            HashMap<String, Integer> map = new HashMap<>();
            map.put("bitrate", bitrate);
            recorder.updateParams(map);

            recorder.restartEncoder();
            bitrateController.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEncodeParamsChanged(int width, int height, float bitrateFactor) {
        // Ceiling is the encoder's own bitrate, e.g. 1280 x 720 at factor 3.0 gives 2,764,800.
        bitrateController.setMaxBitrate((int) (width * height * bitrateFactor));
        bitrateController.start();

        // Not streaming: hold the bitrate controller and the capture until streaming begins
        if (!isStreaming()) {
            bitrateController.pause();
            pauseCapture();
        }
    }

    /**
     * The recorder stopped its frame session: the next start applies the resolution and restarts
     * the encoder.
     */
    public void onFrameSessionFinished() {
        livingStatus = LocalStatus.Stopped;
    }

    /**
     * onEncodeParamsChanged starts the controller again after this.
     */
    public void stopController() {
        bitrateController.stop();
    }

    @Override
    public void onResumeRequested() {
        if (isStreaming()) {
            resumeCapture();
        }
    }

    @Override
    public void onPauseRequested() {
        if (isInactive()) {
            pauseCapture();
        }
    }
}

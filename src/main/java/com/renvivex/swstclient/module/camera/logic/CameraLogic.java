/*
 * Drives the camera stream between this client and the receiver. A start action sends the request,
 * and the receiver's answer comes back as a received message. On success the shared stream sender
 * connects, and only when that connection reports back in camera mode is the result posted to the
 * screen. Two flags carry this sequence. started runs from the request until a stop, a refusal or
 * the receiver closing. accepted holds only between an accepting answer and the stream's connect
 * result.
 */
package com.renvivex.swstclient.module.camera.logic;

import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant.CameraCast;
import com.renvivex.easiair.protocol.WindowSize;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.easiair.protocol.screen.ScreenShareWindowDirection;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ScreenProjectionAction;
import com.renvivex.swstclient.module.base.component.action.CameraAction;
import com.renvivex.swstclient.module.base.logic.BaseVideoStreamLogic;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.network.util.MessageSender;

import app.AppContext;
import io.reactivex.functions.Consumer;

/**
 * The camera stream with the receiver: turns the camera screen's CameraLogic.* actions into the
 * protocol's camera-cast commands, connects the stream channel once the receiver accepts, and
 * posts back what the receiver answers and asks for. It observes from its creation (the camera
 * screen creates it) until removeObserver().
 */
public class CameraLogic extends BaseVideoStreamLogic {

    private static final String TAG = "CameraLogic";
    /**
     * Every command sent from here carries the camera-cast command type, narrowed to the
     * protocol's byte.
     */
    private static final byte TYPE = (byte) CameraCast.COMMAND_TYPE_CAMERA_CAST;

    /**
     * The stream channel's mode for the camera (mirroring is 1, preview 2).
     */
    public static final int STREAM_MODE_CAMERA = 3;

    /**
     * A start was asked and not stopped since.
     */
    private boolean started;
    /**
     * The receiver accepted; the answer is posted once the stream channel is up.
     */
    private boolean accepted;

    public CameraLogic() {
        registerObserver();
    }

    @Override
    public void registerObserver() {
        // Only these four camera action names are taken, and each goes to onAction.
        mCompositeDisposable.add(createDefaultObservable(CameraAction.class, new String[]{
                "CameraLogic.action_start",
                "CameraLogic.action_exit",
                "CameraLogic.action_change_direction",
                "CameraLogic.action_receive"
        }).subscribe(createDefaultParamsConsumer((Consumer<CameraAction>) this::onAction)));
        // Connect results from the stream sender are shared with mirroring and preview, so
        // onStreamConnect filters them by mode.
        mCompositeDisposable.add(createDefaultObservable(ScreenProjectionAction.class, new String[]{
                "ScreenProjectionLogic.action_connect_success",
                "ScreenProjectionLogic.action_connect_failed"
        }).subscribe(createDefaultParamsConsumer((Consumer<ScreenProjectionAction>) this::onStreamConnect)));
    }

    private void onAction(CameraAction action) {
        switch (action.getAction()) {
            case "CameraLogic.action_start":
                sendStartRequest();
                break;
            case "CameraLogic.action_exit":
                stop();
                break;
            case "CameraLogic.action_change_direction":
                // A turn is sent only while a start stands; before one, the receiver has no camera
                // stream to turn.
                if (started) {
                    ScreenShareWindowDirection direction = new ScreenShareWindowDirection();
                    direction.setDirection(action.getArg1());
                    MessageSender.send(TYPE, (byte) CameraCast.COMMAND_ID_C2R_CHANGE_ORIENTATION, direction);
                }
                break;
            case "CameraLogic.action_receive":
                onReceive(action.getMessage());
                break;
        }
    }

    private void onStreamConnect(ScreenProjectionAction action) {
        // Drops results that belong to another mode, such as a mirroring connect in mode 1, and
        // any result arriving without an accepted answer.
        if (!accepted || action.getMode() != STREAM_MODE_CAMERA) {
            return;
        }
        // Cleared first, so each accepted answer posts at most one result.
        accepted = false;
        // The stream actions end in "success" or "failed", and that suffix picks the camera action
        // to post.
        postCameraAction(action.getAction().endsWith("success") ? "CameraLogic.action_connect_success" : "CameraLogic.action_connect_failed");
    }

    private static void postCameraAction(String action) {
        EventBus.getInstance().post(new CameraAction<>(action));
    }

    /**
     * After the command connection came back: the stream is asked for again, unless it was
     * stopped.
     */
    public void restart() {
        if (started) {
            XLog.info(TAG, "restart camera stream");
            // The old stream channel is dropped before asking again, so the new answer's port gets
            // a fresh connect.
            AppContext.getStreamSender().disconnect();
            sendStartRequest();
        }
    }

    private void sendStartRequest() {
        // started is set before sending so that onResponse handles the answer. accepted is cleared
        // so that a connect result from an earlier attempt is not posted.
        started = true;
        accepted = false;
        requestTime = System.currentTimeMillis();
        ScreenShareRequest request = new ScreenShareRequest();
        request.setScreenWidth(DeviceUtils.getScreenWidth());
        request.setScreenHeight(DeviceUtils.getRealScreenHeight());
        XLog.info(TAG, "request camera stream");
        MessageSender.send(TYPE, (byte) CameraCast.COMMAND_ID_C2R_REQUEST_CAMERA_CAST, request);
    }

    private void stop() {
        // A second exit, or one that comes after the receiver ended or refused, sends nothing.
        if (!started) {
            return;
        }
        XLog.info(TAG, "stop camera stream");
        started = false;
        accepted = false;
        MessageSender.sendCommand(TYPE, (byte) CameraCast.COMMAND_ID_C2R_STOP_CAMERA_CAST);
        AppContext.getStreamSender().disconnect();
    }

    private void onReceive(Message message) {
        if (message instanceof ScreenShareResponse) {
            onResponse((ScreenShareResponse) message);
            return;
        }
        if (message instanceof CloseBaseResponse) {
            // The receiver ended the stream itself: nothing is left to stop.
            started = false;
            AppContext.getStreamSender().disconnect();
        }
        // When the base class takes the message it returns true, and the switch below is skipped.
        if (onStreamMessage(message)) {
            return;
        }
        // Command ids are bytes. Masking with 0xff compares them as 0 to 255, so an id above 127
        // still matches its case.
        switch (message.getCommandId() & 0xff) {
            case CameraCast.COMMAND_ID_R2C_RESOLUTION_CHANGED:
                WindowSize size = (WindowSize) message;
                postChangeResolution(size.getScreenWidth(), size.getScreenHeight());
                break;
            case CameraCast.COMMAND_ID_R2C_REQUEST_KEY_FRAME:
                post("BaseVideoStreamLogic.action_server_sync_key_frame");
                break;
            default:
                XLog.debug(TAG, "not handled: " + message);
                break;
        }
    }

    private void onResponse(ScreenShareResponse response) {
        XLog.info(TAG, "camera response " + response.getResultType() + " " + response.getFailReason());
        // An answer that arrives after a stop is only logged, so a late acceptance does not reopen
        // the stream.
        if (!started) {
            return;
        }
        switch (response.getResultType()) {
            case RESULT_SUCCESS:
                // Set before connecting, so the connect result that arrives through
                // onStreamConnect gets posted.
                accepted = true;
                // A zero or negative size in the answer keeps the current resolution.
                if (response.getWidth() > 0 && response.getHeight() > 0) {
                    postChangeResolution(response.getWidth(), response.getHeight());
                }
                AppContext.getStreamSender().connect(response.getVideoPort(), STREAM_MODE_CAMERA, response.isCtcp());
                // Returns so that started stays true. Every other result falls through and clears
                // it, so a later exit sends no stop command.
                return;
            case RESULT_DENY:
                postCameraAction("CameraLogic.action_server_deny");
                break;
            case RESULT_OUT_OF_RANGE:
                postCameraAction("CameraLogic.action_response_out_of_range");
                break;
            case RESULT_NOT_ACTIVE:
                postCameraAction("CameraLogic.action_server_exit");
                break;
            default:
                CameraAction<Object> failure = new CameraAction<>("CameraLogic.action_response_failure");
                failure.setArg2(response.getFailReason());
                EventBus.getInstance().post(failure);
                break;
        }
        started = false;
    }
}

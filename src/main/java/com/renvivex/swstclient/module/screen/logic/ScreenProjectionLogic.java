package com.renvivex.swstclient.module.screen.logic;

import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant.BytelloCast;
import com.renvivex.easiair.protocol.screen.ScreenPreviewRequest;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;
import com.renvivex.swstclient.module.base.component.action.ScreenProjectionAction;
import com.renvivex.swstclient.module.base.component.params.PreviewParams;
import com.renvivex.swstclient.module.base.logic.BaseVideoStreamLogic;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.network.util.MessageSender;

import app.AppContext;
import io.reactivex.functions.Consumer;

/**
 * Screen sharing with the receiver: turns the mirror panel's ScreenProjectionLogic.* actions into
 * the protocol's screen-share commands, connects the stream channel once the receiver accepts,
 * and posts back what the receiver answers and asks for.
 */
public class ScreenProjectionLogic extends BaseVideoStreamLogic {

    private static final String TAG = "ScreenProjectionLogic";
    private static final byte TYPE = (byte) BytelloCast.COMMAND_TYPE_BYTELLO_CAST;

    /**
     * The stream channel's mode for mirroring (the preview's is 2).
     */
    private static final int STREAM_MODE_MIRROR = 1;

    /**
     * The mode of the session under way (0 asked by the user, 1 by the receiver); -1: none.
     */
    private int sessionMode = -1;
    /**
     * The receiver accepted; the answer is posted once the stream channel is up.
     */
    private boolean accepted;

    @Override
    public void registerObserver() {
        mCompositeDisposable.add(createDefaultObservable(ScreenProjectionAction.class, new String[]{
                "ScreenProjectionLogic.action_start",
                "ScreenProjectionLogic.action_exit",
                "ScreenProjectionLogic.action_client_screen_deny",
                "ScreenProjectionLogic.action_client_preview_deny",
                "ScreenProjectionLogic.action_receive",
                "ScreenProjectionLogic.action_connect_success"
        }).subscribe(createDefaultParamsConsumer((Consumer<ScreenProjectionAction>) this::onAction)));
    }

    private void onAction(ScreenProjectionAction action) {
        switch (action.getAction()) {
            case "ScreenProjectionLogic.action_start":
                sendStartRequest(action);
                break;
            case "ScreenProjectionLogic.action_exit":
                stop();
                break;
            case "ScreenProjectionLogic.action_client_screen_deny":
                MessageSender.sendCommand(TYPE, (byte) BytelloCast.COMMAND_ID_C2R_REJECT_SERVER_INVITE);
                break;
            case "ScreenProjectionLogic.action_client_preview_deny":
                MessageSender.sendCommand(TYPE, (byte) BytelloCast.COMMAND_ID_C2R_REFUSE_PREVIEW);
                break;
            case "ScreenProjectionLogic.action_receive":
                onReceive(action.getMessage());
                break;
            case "ScreenProjectionLogic.action_connect_success":
                // Any stream connect reports success here. Only the mirror-mode connect that
                // follows an accepted response posts the answer. Clearing accepted first means a
                // later reconnect does not post it again.
                if (accepted && action.getMode() == STREAM_MODE_MIRROR) {
                    accepted = false;
                    postProjectionAction("ScreenProjectionLogic.action_response_success");
                    postProjectionAction("ScreenProjectionLogic.action_start_success");
                }
                break;
        }
    }

    private static void postProjectionAction(String action) {
        EventBus.getInstance().post(new ScreenProjectionAction<>(action));
    }

    /**
     * A new start forgets any earlier acceptance, so only this request's answer can post success.
     */
    private void sendStartRequest(ScreenProjectionAction action) {
        sessionMode = action.getMode();
        accepted = false;
        requestTime = System.currentTimeMillis();
        ScreenShareRequest request = new ScreenShareRequest();
        request.setMode(action.getMode());
        request.setAudioCapture(action.isAudioCapture());
        request.setAdtsEnabled(action.isAdtsEnabled());
        // The size sent is the full physical screen height, not the height left over by system
        // bars.
        request.setScreenWidth(DeviceUtils.getScreenWidth());
        request.setScreenHeight(DeviceUtils.getRealScreenHeight());
        XLog.info(TAG, "request screen share, mode " + action.getMode());
        MessageSender.send(TYPE, (byte) BytelloCast.COMMAND_ID_C2R_REQUEST_CAST, request);
    }

    /**
     * Without a session this does nothing, so a repeated exit sends no second stop command. The
     * stop command goes out before the stream channel is dropped.
     */
    private void stop() {
        if (sessionMode < 0) {
            return;
        }
        XLog.info(TAG, "stop screen share");
        sessionMode = -1;
        accepted = false;
        MessageSender.sendCommand(TYPE, (byte) BytelloCast.COMMAND_ID_C2R_STOP_CAST);
        AppContext.getScreenModule().getStreamClient().disconnect();
    }

    private void onReceive(Message message) {
        if (message instanceof ScreenShareResponse) {
            onResponse((ScreenShareResponse) message);
            return;
        }
        if (message instanceof CloseBaseResponse) {
            // The receiver ended the share itself: nothing is left to stop.
            sessionMode = -1;
        }
        // Messages the base class handles stop here. A CloseBaseResponse is passed on too, after
        // the session above is cleared.
        if (onStreamMessage(message)) {
            return;
        }
        // Takes the low 8 bits as 0..255, so an id kept in a signed byte above 127 still matches
        // its constant.
        switch (message.getCommandId() & 0xff) {
            case BytelloCast.COMMAND_ID_R2C_INVITE_CLIENT_CAST:
                post("BaseVideoStreamLogic.action_server_ask_screen");
                break;
            case BytelloCast.COMMAND_ID_R2C_REQUEST_KEY_FRAME:
                post("BaseVideoStreamLogic.action_server_sync_key_frame");
                break;
            case BytelloCast.COMMAND_ID_R2C_REQUEST_PREVIEW:
                // A message with this command id has to be a ScreenPreviewRequest, or the cast
                // throws.
                ScreenPreviewRequest request = (ScreenPreviewRequest) message;
                ActionEvent<PreviewParams> ask = new ActionEvent<>("BaseVideoStreamLogic.action_server_ask_preview");
                ask.setParams(new PreviewParams(request.getPort(), request.getWidth(), request.getHeight()));
                ask.setObj(request.isCtcp());
                EventBus.getInstance().post(ask);
                break;
            case BytelloCast.COMMAND_ID_R2C_EXIT_PREVIEW:
                post("BaseVideoStreamLogic.action_server_preview_exit");
                break;
            default:
                XLog.debug(TAG, "not handled: " + message);
                break;
        }
    }

    private void onResponse(ScreenShareResponse response) {
        XLog.info(TAG, "screen share response " + response.getResultType() + " " + response.getFailReason());
        // A response that arrives after stop, or without any start, is only logged.
        if (sessionMode < 0) {
            return;
        }
        switch (response.getResultType()) {
            case RESULT_SUCCESS:
                accepted = true;
                // The receiver's size is applied only when both sides are positive; zero keeps the
                // current resolution.
                if (response.getWidth() > 0 && response.getHeight() > 0) {
                    postChangeResolution(response.getWidth(), response.getHeight());
                }
                AppContext.getScreenModule().getStreamClient().connect(response.getVideoPort(), STREAM_MODE_MIRROR, response.isCtcp());
                // The session stays open: success is posted only once the mirror channel connects.
                return;
            case RESULT_DENY:
                postProjectionAction("ScreenProjectionLogic.action_server_deny");
                break;
            case RESULT_OUT_OF_RANGE:
                postProjectionAction("ScreenProjectionLogic.action_response_out_of_range");
                break;
            case RESULT_NOT_ACTIVE:
                postProjectionAction("ScreenProjectionLogic.action_server_not_active");
                break;
            default:
                ScreenProjectionAction<Object> failure = new ScreenProjectionAction<>("ScreenProjectionLogic.action_response_failure");
                failure.setArg2(response.getFailReason());
                EventBus.getInstance().post(failure);
                break;
        }
        // Every result other than success ends the session, so a later response is ignored.
        sessionMode = -1;
    }
}

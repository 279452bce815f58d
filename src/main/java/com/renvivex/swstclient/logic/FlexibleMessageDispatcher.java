/*
 * Routes incoming flexible messages by the id inside their JSON payload. The payload is parsed
 * twice: first into the base type to read the message id, then into the concrete class for that
 * id. Cancel and control-mode messages are turned into actions on the event bus, and bitrate
 * messages are only logged. A single instance is created lazily through a holder class, and its
 * one Gson instance is shared by every dispatch call.
 */
package com.renvivex.swstclient.logic;

import com.google.gson.Gson;
import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.connect.FlexibleMessage;
import com.renvivex.easiair.protocol.flexible.BaseFlexibleMessage;
import com.renvivex.easiair.protocol.flexible.BitrateMessage;
import com.renvivex.easiair.protocol.flexible.CancelMessage;
import com.renvivex.easiair.protocol.flexible.ControlModeMessage;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.action.SourcedAction;

public class FlexibleMessageDispatcher {
    private static final String TAG = "FlexibleMessageDispatch";

    /**
     * One Gson instance is reused for every dispatch and holds no per-message state.
     */
    private Gson gson = new Gson();

    private FlexibleMessageDispatcher() {
    }

    /**
     * Holder idiom: the JVM initializes INSTANCE on the first getInstance call, which gives lazy,
     * thread-safe creation without explicit locking.
     */
    private static class SingletonHolder {
        private static final FlexibleMessageDispatcher INSTANCE = new FlexibleMessageDispatcher();

        static FlexibleMessageDispatcher getInstance() {
            return FlexibleMessageDispatcher.SingletonHolder.INSTANCE;
        }
    }

    public static FlexibleMessageDispatcher getInstance() {
        return FlexibleMessageDispatcher.SingletonHolder.getInstance();
    }

    public void dispatch(FlexibleMessage flexibleMessage) {
        XLog.debug(TAG, "dispatch flexible message: " + flexibleMessage.toString());
        String payload = flexibleMessage.getPayload();
        // Gson returns null for a null or empty payload, and the check below drops such messages
        // silently; malformed JSON throws a JsonSyntaxException out of dispatch instead.
        BaseFlexibleMessage baseFlexibleMessage = gson.fromJson(payload, BaseFlexibleMessage.class);
        if (baseFlexibleMessage == null) {
            return;
        }
        // Ids 2, 5 and 1 select cancel, control-mode and bitrate handling, and any other id is
        // ignored; the payload is re-parsed into the concrete class so its extra fields are read.
        if (baseFlexibleMessage.getMessageId() == 2) {
            CancelMessage cancelMessage = gson.fromJson(payload, CancelMessage.class);
            handleCancelMessage(cancelMessage);
        } else if (baseFlexibleMessage.getMessageId() == 5) {
            ControlModeMessage controlModeMessage = gson.fromJson(payload, ControlModeMessage.class);
            handleControlModeMessage(controlModeMessage);
        } else if (baseFlexibleMessage.getMessageId() == 1) {
            BitrateMessage bitrateMessage = gson.fromJson(payload, BitrateMessage.class);
            handleBitrateMessage(bitrateMessage);
        }
    }

    private void handleCancelMessage(CancelMessage cancelMessage) {
        // Only a cancel that matches both the file-transfer command type and the server-to-client
        // file-share request id produces an action; every other cancel is dropped.
        if (cancelMessage.getCommandType() == ProtocolConstant.FileTransfer.COMMAND_TYPE_FILE_TRANSFER) {
            if (cancelMessage.getCommandId() == ProtocolConstant.FileTransfer.COMMAND_ID_R2C_REQUEST_FILE_SHARE) {
                SourcedAction sourcedAction =
                        new SourcedAction<>("FileUploadLogic.action_cancel_share_request");
                // The cancel's source is copied onto the action so subscribers receive it with the
                // event.
                sourcedAction.setSource(cancelMessage.getSource());
                EventBus.getInstance().post(sourcedAction);
            }
        }
    }

    private void handleControlModeMessage(ControlModeMessage controlModeMessage) {
        // The mode value is forwarded unchanged as the action's payload.
        ConnectServerAction action =
                new ConnectServerAction<>("ConnectServerLogic.action_control_mode_change",
                        controlModeMessage.getMode());
        EventBus.getInstance().post(action);
    }

    private void handleBitrateMessage(BitrateMessage bitrateMessage) {
        // Bitrate messages have no effect beyond this log line.
        XLog.debug(TAG, "bitrate message: " + bitrateMessage.toString());
    }
}

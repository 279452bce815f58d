/*
 * Routes each frame from the command connection to the logic that owns its command type. toMessage
 * turns a frame into a Message: it either passes it through as is, or builds the class that
 * ProtocolConstant names for its type and id from the JSON payload. route then wraps it in a bus
 * action and posts it, dropping heartbeats and unknown types.
 */
package com.renvivex.swstclient.module.network;

import com.bytello.libshareprotocol.proto.ShareProto;
import com.renvivex.easiair.protocol.GsonProvider;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.component.action.ActionRequest;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;
import com.renvivex.swstclient.module.base.component.action.ScreenProjectionAction;
import com.renvivex.swstclient.module.base.component.action.CameraAction;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.action.RemoteDesktopAction;
import com.renvivex.swstclient.module.base.component.action.SharedWebappAction;
import com.renvivex.swstclient.module.base.component.action.SourcedAction;

/**
 * Turns each decoded frame into its message class and posts it to the logic that handles its
 * command type.
 */
public class MessageRouter {

    private static final String TAG = "MessageRouter";

    /**
     * Builds the message a frame carries: the class routed for its type and id, filled from the
     * JSON payload, with the header fields of the frame. Old-protocol frames arrive as messages
     * already. A frame of an unknown command type gives null.
     */
    public static Message toMessage(Object frame) {
        // Old-protocol frames arrive decoded to Message already; every other frame is taken to be
        // a ShareMessage.
        if (frame instanceof Message) {
            return (Message) frame;
        }
        ShareProto.ShareMessage shareMessage = (ShareProto.ShareMessage) frame;
        Class<?> type;
        try {
            // getClass throws IllegalArgumentException for a type and id it has no class for; the
            // frame is then logged and dropped as null.
            type = ProtocolConstant.getClass(shareMessage.getCommandType(), shareMessage.getCommandId());
        } catch (IllegalArgumentException e) {
            XLog.warn(TAG, "dropped frame: " + e.getMessage());
            return null;
        }
        Message message = (Message) GsonProvider.INSTANCE.provide().fromJson(shareMessage.getPayload(), type);
        // When Gson gives null for the payload, a plain Message still carries the header so the
        // frame can be routed.
        if (message == null) {
            message = new Message();
        }
        // Header fields are set after parsing, so they override any same-named values from the
        // payload. Type, id and version are narrowed to a byte.
        message.setCommandType((byte) shareMessage.getCommandType());
        message.setCommandId((byte) shareMessage.getCommandId());
        message.setVersion((byte) shareMessage.getVersion());
        message.setSequence(shareMessage.getSequence());
        message.setTimestamp(shareMessage.getTimestamp());
        return message;
    }

    public void route(Message message) {
        if (message == null) {
            return;
        }
        // & 0xff reads the byte as unsigned 0–255, so a type stored as (byte) 200, which is -56,
        // matches case 200.
        int commandType = message.getCommandType() & 0xff;
        Action action;
        switch (commandType) {
            case ProtocolConstant.HeartBeat.COMMAND_TYPE_HEARTBEAT:
                // Heartbeats are timed in CommandConnector and need no further handling.
                return;
            case ProtocolConstant.Connect.COMMAND_TYPE_CONNECT:
                action = new ConnectServerAction<>(ConnectServerAction.ACTION_RECEIVE, message);
                break;
            case ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL:
                // Some actions take the message in their constructor, others through setMessage.
                action = new ActionRequest<>("MouseControllerLogic.action_receive");
                action.setMessage(message);
                break;
            case ProtocolConstant.RemoteDesktop.COMMAND_TYPE_REMOTE_DESKTOP:
                action = new RemoteDesktopAction(RemoteDesktopAction.ACTION_RECEIVE, message);
                break;
            case ProtocolConstant.FileTransfer.COMMAND_TYPE_FILE_TRANSFER:
                action = new SourcedAction<>("FileUploadLogic.action_receive");
                action.setMessage(message);
                break;
            case ProtocolConstant.VideoCast.COMMAND_TYPE_MEDIA_CAST:
                action = new ActionEvent<>("AVLogic.action_receive", message);
                break;
            case ProtocolConstant.ImageCast.COMMAND_TYPE_IMAGE_CAST:
                action = new ActionEvent<>("PhotoActivity.action_receive", message);
                break;
            case ProtocolConstant.BytelloCast.COMMAND_TYPE_BYTELLO_CAST:
                action = new ScreenProjectionAction<>("ScreenProjectionLogic.action_receive", message);
                break;
            case ProtocolConstant.CameraCast.COMMAND_TYPE_CAMERA_CAST:
                action = new CameraAction<>("CameraLogic.action_receive", message);
                break;
            case ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP:
                action = new SharedWebappAction(SharedWebappAction.SHARED_WEBAPP_RECEIVE, message);
                break;
            default:
                // Unknown command types are logged and dropped.
                XLog.warn(TAG, "no handler for " + message);
                return;
        }
        EventBus.getInstance().post(action);
    }
}

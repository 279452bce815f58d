/*
 * Turns local touch, scroll, key and text actions into remote-control protocol messages and
 * dispatches the remote side's replies. registerObserver subscribes three action streams. Each
 * handler builds a message, stamps it with a timestamp relative to startTime, and sends it either
 * over the shared ControlConnection or through AppContext's message sender. Replies arriving as
 * action_receive update the touch-permission state, open the connection on the port the remote
 * returns, and post outcome actions back on the EventBus. removeObserver ends the subscriptions
 * and then disconnects the connection.
 */
package com.renvivex.swstclient.module.controller.logic;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.remotecontrol.InputText;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlRequest;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlResponse;
import com.renvivex.easiair.protocol.remotecontrol.ScreenControlResponse;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyCode;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyDirection;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyFunction;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyVolume;
import com.renvivex.easiair.protocol.remotecontrol.UdpPoint;
import com.renvivex.swstclient.module.base.component.BaseComponent;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionRequest;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.params.SizeParams;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.controller.R;

import com.renvivex.log.loglib.XLog;

import app.AppContext;

import connection.ControlConnection;

import io.reactivex.disposables.Disposable;

/**
 * Component that owns the control connection for one controller session; its handlers run whenever
 * matching ActionRequests are posted on the EventBus.
 */
public class MouseControllerLogic extends BaseComponent {

    private static final String TAG = "MouseControllerLogic";

    /**
     * Upper bound of the remote coordinate space: local positions are scaled proportionally into
     * 0..65535, so a remote point does not depend on the local screen size.
     */
    private static final int MAX_COORDINATE = 65535;

    /**
     * Time base for every timestamp sent: each message carries the milliseconds elapsed since this
     * instance was created, narrowed to int.
     */
    private long startTime = SystemClock.elapsedRealtime();
    /**
     * Connection used by sendMessageWithSequence for pointer, key and volume messages; connectPort
     * opens it and disconnectServer closes it.
     */
    private ControlConnection connection;

    /**
     * Session port captured once at construction and written into every UdpPoint sent; the port
     * returned in a control response goes to connectPort instead and does not change this field.
     */
    private int port;

    /**
     * Reads the connection and port from AppContext, so the network and session must already exist
     * when this component is created.
     */
    public MouseControllerLogic() {
        connection = AppContext.getNetwork().getControlConnection();
        port = AppContext.getNetwork().getSession().getPort();
    }

    @Override
    public void registerObserver() {
        // Pointer actions that map one-to-one to a protocol command id and share the UdpPoint path
        // in sendPointerEvent.
        final String[] pointerKeys = new String[]{
                "MouseControllerLogic.action_left_down",
                "MouseControllerLogic.action_left_up",
                "MouseControllerLogic.action_right_down",
                "MouseControllerLogic.action_right_up",
                "MouseControllerLogic.action_move",
                "MouseControllerLogic.action_left_single_click",
                "MouseControllerLogic.action_right_single_click",
                "MouseControllerLogic.action_double_click"
        };
        Disposable pointerDisposable = createDefaultFlowable(ActionRequest.class, pointerKeys)
                .subscribe(EventBus.wrapConsumer(new Consumer<ActionRequest<SizeParams>>() {
                    @Override
                    public void accept(ActionRequest<SizeParams> actionRequest) throws Exception {
                        // -1 marks an action with no command id, so the send below is skipped
                        // rather than sending an undefined command.
                        int event = -1;
                        switch (actionRequest.getAction()) {
                            case "MouseControllerLogic.action_left_down":
                                event = ProtocolConstant.RemoteControl.COMMAND_ID_C2R_LEFT_KEY_DOWN;
                                break;
                            case "MouseControllerLogic.action_left_up":
                                event = ProtocolConstant.RemoteControl.COMMAND_ID_C2R_LEFT_KEY_UP;
                                break;
                            case "MouseControllerLogic.action_right_down":
                                event = ProtocolConstant.RemoteControl.COMMAND_ID_C2R_RIGHT_KEY_DOWN;
                                break;
                            case "MouseControllerLogic.action_right_up":
                                event = ProtocolConstant.RemoteControl.COMMAND_ID_C2R_RIGHT_KEY_UP;
                                break;
                            case "MouseControllerLogic.action_move": //移动
                                event = ProtocolConstant.RemoteControl.COMMAND_ID_C2R_MOVE;
                                break;
                            case "MouseControllerLogic.action_left_single_click": //单击
                                event = ProtocolConstant.RemoteControl.COMMAND_ID_C2R_LEFT_CLICK;
                                break;
                            case "MouseControllerLogic.action_right_single_click": //单击
                                event = ProtocolConstant.RemoteControl.COMMAND_ID_C2R_RIGHT_CLICK;
                                break;
                            case "MouseControllerLogic.action_double_click": //双击
                                event = ProtocolConstant.RemoteControl.COMMAND_ID_C2R_LEFT_DOUBLE_CLICK;
                                break;
                        }
                        if (event != -1) {
                            XLog.debug("Mouse", "event cmd:" + event);
                            // The int command id is narrowed to a byte because the message header
                            // stores the command id as a byte.
                            sendPointerEvent((byte) event, actionRequest.getParams());
                        }
                    }
                }));
        // Each subscription is added to the component's composite disposable so the base
        // removeObserver can release all three together.
        mCompositeDisposable.add(pointerDisposable);

        // Scroll and offset-move actions scale coordinates themselves and are sent with sequence
        // 0, unlike the pointer commands above.
        final String[] scrollKeys = new String[]{
                "MouseControllerLogic.action_mouse_scroll",
                "MouseControllerLogic.action_mouse_offset_move"
        };
        Disposable scrollDisposable = createDefaultFlowable(ActionRequest.class, scrollKeys)
                .subscribe(EventBus.wrapConsumer(new Consumer<ActionRequest<SizeParams>>() {
                    @Override
                    public void accept(ActionRequest<SizeParams> actionRequest) throws Exception {
                        switch (actionRequest.getAction()) {
                            case "MouseControllerLogic.action_mouse_offset_move":
                                sendAbsoluteMove(actionRequest.getParams());
                                break;
                            case "MouseControllerLogic.action_mouse_scroll": //鼠标滚动
                                sendScroll(actionRequest.getParams());
                                break;
                        }
                    }
                }));
        mCompositeDisposable.add(scrollDisposable);

        // Session, keyboard and key-button actions, plus incoming messages forwarded as
        // action_receive; these go through an Observable rather than a Flowable.
        final String[] controlKeys = new String[]{
                "MouseControllerLogic.action_start_request",
                "MouseControllerLogic.action_stop_request",
                "MouseControllerLogic.action_send_keyboard_string",
                "MouseControllerLogic.action_send_backspace",
                "MouseControllerLogic.action_receive",
                "MouseControllerLogic.action_remote_size",
                "MouseControllerLogic.action_direction",
                "MouseControllerLogic.action_volume",
                "MouseControllerLogic.action_function",
                "MouseControllerLogic.action_key_code"
        };
        Disposable controlDisposable = createDefaultObservable(ActionRequest.class, controlKeys)
                .subscribe(EventBus.wrapConsumer(new Consumer<ActionRequest<SizeParams>>() {
                    @Override
                    public void accept(ActionRequest<SizeParams> actionRequest) {
                        switch (actionRequest.getAction()) {
                            case "MouseControllerLogic.action_start_request":
                                // arg1 carries the requested control type, which is passed
                                // unchanged into the request.
                                sendStartRequest(actionRequest.getArg1());
                                break;
                            case "MouseControllerLogic.action_stop_request":
                                sendStopRequest();
                                break;
                            case "MouseControllerLogic.action_send_keyboard_string":
                                sendText(actionRequest.getArg2());
                                break;
                            case "MouseControllerLogic.action_send_backspace":
                                sendBackspace();
                                break;
                            case "MouseControllerLogic.action_direction":
                                sendDirection(actionRequest.getArg1());
                                break;
                            case "MouseControllerLogic.action_volume":
                                sendVolume(actionRequest.getArg1());
                                break;
                            case "MouseControllerLogic.action_function":
                                sendFunctionKey(actionRequest.getArg1());
                                break;
                            case "MouseControllerLogic.action_receive":
                                handleReceive(actionRequest.getMessage());
                                break;
                            case "MouseControllerLogic.action_key_code":
                                // obj must hold an Integer key action; it is unboxed into
                                // sendKeyCode's int parameter.
                                sendKeyCode(actionRequest.getArg1(), (Integer) actionRequest.getObj());
                                break;
                        }
                    }
                }));
        mCompositeDisposable.add(controlDisposable);
    }

    @Override
    public void removeObserver() {
        // Subscriptions are released before the connection is closed, so no handler can send on a
        // connection that is shutting down.
        super.removeObserver();
        disconnectServer();
    }

    /**
     * Sends a click, press, release or move at a position scaled into the remote coordinate space,
     * using the session's sequence number.
     */
    private void sendPointerEvent(byte command, SizeParams size) {
        UdpPoint udpPoint = new UdpPoint();
        // With no params the point is sent with enable 0 and unset coordinates, so the command
        // goes out without a position.
        if (size == null) {
            udpPoint.setEnable(0);
        } else {
            // getX and getY are truncated to int before scaling, so sub-pixel positions are
            // dropped.
            Point point = toRemotePoint((int) size.getX(), (int) size.getY(),
                    size.getSize());
            udpPoint.setX(point.x);
            udpPoint.setY(point.y);
            udpPoint.setEnable(1);
        }
        udpPoint.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        sendMessage((byte) ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL, command, udpPoint);
    }

    /**
     * Request and stop messages go through AppContext's message sender rather than the control
     * connection, which may not be connected yet when control is requested.
     */
    private void sendStartRequest(int type) {
        RemoteControlRequest request = new RemoteControlRequest();
        request.setRequestType(type);
        AppContext.getMessageSender().sendMessage((byte) ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL,
                (byte) ProtocolConstant.RemoteControl.COMMAND_ID_C2R_REQUEST_REMOTE_CONTROL, request);
    }

    private void sendStopRequest() {
        AppContext.getMessageSender().sendCommand((byte) ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL,
                (byte) ProtocolConstant.RemoteControl.COMMAND_ID_C2R_EXIT_REMOTE_CONTROL);
    }

    /**
     * Takes the current sequence from the session; the key, volume, scroll and offset-move senders
     * call sendMessageWithSequence directly with sequence 0.
     */
    private void sendMessage(byte commandType, byte command, Message message) {
        sendMessageWithSequence(commandType, command, AppContext.getNetwork().getSession().getSequence(), message);
    }

    /**
     * Fills in the header fields every message needs (type, id, protocol version, sequence) and
     * then sends it on the control connection.
     */
    private void sendMessageWithSequence(byte commandType, byte command, int sequence,
                                         Message message) {
        message.setCommandType(commandType);
        message.setCommandId(command);
        message.setVersion((byte) ProtocolConstant.PROTOCOL_VERSION);
        message.setSequence(sequence);
        // Only UdpPoint messages carry a port field; other message types are sent without one.
        if (message instanceof UdpPoint) {
            ((UdpPoint) message).setPort(port);
        }
        connection.send(message);
    }

    /**
     * value is sent unchanged as the volume increment.
     */
    private void sendVolume(int value) {
        UdpKeyVolume udpKeyVolume = new UdpKeyVolume();
        udpKeyVolume.setIncrement(value);
        udpKeyVolume.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        sendMessageWithSequence((byte) ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL,
                (byte) ProtocolConstant.RemoteControl.COMMAND_ID_VOLUME_CLICK, 0, udpKeyVolume);
    }

    // 按本地尺寸的比例换算成 0~MAX_COORDINATE 的远端坐标
    private Point toRemotePoint(final int x0, final int y0, final Point size) {
        // Both divisions are done in float: with x0 = 540 on a width of 1080, newX is 0.5, so x =
        // (int)(0.5 * 65535) = 32767. A zero size would give Infinity or NaN here.
        final float newX = (float) x0 / (float) size.x;
        final float newY = (float) y0 / (float) size.y;
        final int x = (int) (newX * MAX_COORDINATE);
        final int y = (int) (newY * MAX_COORDINATE);
        return new Point(x, y);
    }

    /**
     * Closes the control connection; it runs on teardown and when a control response reports
     * failure.
     */
    private void disconnectServer() {
        connection.disconnect();
    }

    //透传接收
    private void handleReceive(Message message) {
        // The command id picks how the message is cast; any other command id is ignored.
        if (message.getCommandId()
                == ProtocolConstant.RemoteControl.COMMAND_ID_R2C_RESPONSE_REMOTE_CONTROL) {
            RemoteControlResponse response = (RemoteControlResponse) message;
            byte version = response.getVersion();
            // This local port is the one the remote asks the client to connect to and shadows the
            // field of the same name.
            int port = response.getPort();
            int touchState = response.getTouchState();
            // Touch state is stored and broadcast before the version check, so older remotes also
            // update the permission state.
            AppContext.getApplication().getConfig().setTouchState(touchState);
            XLog.debug(TAG, "handleReceiveAction: touchState = " + touchState);
            ConnectServerAction<Integer> permissionAction = new ConnectServerAction<Integer>(
                    "ConnectServerLogic.action_update_touch_permission_state");
            permissionAction.setArg1(touchState);
            EventBus.getInstance().post(permissionAction);
            // A remote reporting version 0 or 1 sends no result type, so the client connects
            // straight away without posting a success or failure action.
            if (version < 2) {
                connectPort(port);
                return;
            }
            int resultType = response.getResultType();
            String failReason = response.getFailReason();
            handleControlResponse(resultType, port, failReason);
        } else if (message.getCommandId()
                == ProtocolConstant.RemoteControl.COMMAND_ID_R2C_EXIT_REMOTE_CONTROL) {
            CloseBaseResponse response = (CloseBaseResponse) message;
            // The exit type from the remote is forwarded as the action's argument so listeners can
            // tell why the session ended.
            EventBus.getInstance().post(new ActionRequest<Integer>(
                    "MouseControllerLogic.action_server_exit", response.getType()));
        } else if (message.getCommandId() == ProtocolConstant.RemoteControl.COMMAND_ID_R2C_RESPONSE_SCREEN_CONTROL) {
            handleScreenControlResponse((ScreenControlResponse) message);
        }
    }

    /**
     * Maps a result type to a connection step and an outcome action; only 1 opens the connection,
     * and only -100 closes it.
     */
    private void handleControlResponse(int resultType, int port, String failReason) {
        Context context = AppContext.getApplication().getContext();
        switch (resultType) {
            case 1: //可以控制
                connectPort(port);
                // Success is posted after connect is called, so listeners reacting to it find the
                // connection already opening.
                EventBus.getInstance().post(new ActionRequest<Integer>("MouseControllerLogic.action_control_success"));
                break;
            case -102: //拒绝控制
                EventBus.getInstance().post(new ActionRequest<Integer>("MouseControllerLogic.action_server_deny"));
                break;
            case -101:
                EventBus.getInstance().post(new ActionRequest<Integer>("MouseControllerLogic.action_control_out_of_range"));
                break;
            case -100: //控制异常
                // The connection is closed before the failure is posted, and the message is a
                // fixed localized string rather than the remote's fail reason.
                disconnectServer();
                EventBus.getInstance().post(new ActionRequest<>(
                        "MouseControllerLogic.action_control_failed",
                        context.getString(R.string.controller_start_failed)));
                break;
            default:
                // Any other result type reports the remote's fail reason, falling back to a
                // localized generic message when that reason is null or empty.
                if (TextUtils.isEmpty(failReason)) {
                    EventBus.getInstance().post(new ActionRequest<>(
                            "MouseControllerLogic.action_control_failed",
                            context.getString(R.string.unknown_failure)));
                } else {
                    EventBus.getInstance().post(new ActionRequest<String>(
                            "MouseControllerLogic.action_control_failed", failReason));
                }
                break;
        }
    }

    /**
     * Handles the reply to a screen-control request: 1 grants touch and stores the supported keys;
     * any other value revokes touch and shows a denial toast.
     */
    private void handleScreenControlResponse(ScreenControlResponse response) {
        int resultType = response.getResultType();
        String failReason = response.getFailReason();
        ScreenControlResponse.SupportKey[] supportKeys = response.getSupportKeys();

        XLog.debug(TAG, "handleScreenControlResponse: resultType=" + resultType
                + ", failReason=" + failReason);

        Context context = AppContext.getApplication().getContext();

        if (resultType == 1) {
            // 允许触控
            AppContext.getApplication().getConfig().setTouchState(ProtocolConstant.RemoteControl.STATE_TOUCH_AUTHED);

            // 保存支持的按键列表
            if (supportKeys != null) {
                AppContext.getApplication().getConfig().setSupportKeys(supportKeys);
                XLog.debug(TAG, "Saved " + supportKeys.length + " supported keys");
            }

            ConnectServerAction<Integer> permissionAction = new ConnectServerAction<>(
                    "ConnectServerLogic.action_update_touch_permission_state");
            permissionAction.setArg1(ProtocolConstant.RemoteControl.STATE_TOUCH_AUTHED);
            EventBus.getInstance().post(permissionAction);
            XLog.info(TAG, "Screen control permission granted");
        } else {
            // 拒绝触控
            AppContext.getApplication().getConfig().setTouchState(ProtocolConstant.RemoteControl.STATE_TOUCH_UN_AUTH);

            ConnectServerAction<Integer> permissionAction = new ConnectServerAction<>(
                    "ConnectServerLogic.action_update_touch_permission_state");
            permissionAction.setArg1(ProtocolConstant.RemoteControl.STATE_TOUCH_UN_AUTH);
            EventBus.getInstance().post(permissionAction);


            // The toast carries the raw result type in arg1 and a fixed localized text in arg2;
            // the remote's fail reason is only logged.
            ConnectServerAction<Integer> toastAction = new ConnectServerAction<>(
                    "ConnectServerLogic.show_toast");
            toastAction.setArg1(resultType);
            toastAction.setArg2(context.getString(R.string.screen_control_denied_by_admin));
            EventBus.getInstance().post(toastAction);
            XLog.warn(TAG, "Screen control permission denied: " +
                    (TextUtils.isEmpty(failReason) ? "Request denied" : failReason));
        }
    }

    /**
     * Opens the control connection on the port given by the remote's response.
     */
    private void connectPort(int port) {
        connection.connect(port);
    }

    /**
     * Sends a move to an absolute position, scaled against the given size or, when that is null,
     * the cached device screen size.
     */
    private void sendAbsoluteMove(SizeParams size) {
        UdpPoint udpPoint = new UdpPoint();
        Point point;
        // When no size is given, the cached screen size is used.
        if (size.getSize() != null) {
            point = size.getSize();
        } else
            point = new Point(DeviceUtils.getCachedScreenWidth(), DeviceUtils.getCachedScreenHeight());
        // Scaled in double and not truncated: x = 540 on a width of 1080 gives 32767.5, which is
        // passed to setX as is.
        double x = size.getX() * (double) MAX_COORDINATE / point.x;
        double y = size.getY() * (double) MAX_COORDINATE / point.y;
        udpPoint.setX(x);
        udpPoint.setY(y);
        // enable is 0 here, while sendPointerEvent sets 1 whenever a position is present.
        udpPoint.setEnable(0);
        udpPoint.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        sendMessageWithSequence((byte) ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL,
                (byte) ProtocolConstant.RemoteControl.COMMAND_ID_C2R_MOVE, 0, udpPoint);
    }

    /**
     * Sends a vertical scroll: y is scaled against the given height and x is fixed at 0; getSize
     * must be non-null, since there is no fallback.
     */
    private void sendScroll(SizeParams size) {
        UdpPoint udpPoint = new UdpPoint();
        Point point = size.getSize();
        double x = 0;
        // For example, y = 200 on a height of 2000 gives 200 * 65535 / 2000 = 6553.5.
        double y = size.getY() * (double) MAX_COORDINATE / point.y;
        udpPoint.setX(x);
        udpPoint.setY(y);
        udpPoint.setEnable(1);
        udpPoint.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        sendMessageWithSequence((byte) ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL,
                (byte) ProtocolConstant.RemoteControl.COMMAND_ID_C2R_SCROLL, 0, udpPoint);
    }

    /**
     * Backspace has no payload, so it goes as a bare command through the message sender.
     */
    private void sendBackspace() {
        AppContext.getMessageSender().sendCommand((byte) ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL,
                (byte) ProtocolConstant.RemoteControl.COMMAND_ID_C2R_INPUT_BACKSPACE);
    }

    /**
     * The direction value is sent as given and is stamped with the same elapsed-time base as the
     * pointer messages.
     */
    private void sendDirection(int value) {
        UdpKeyDirection udpKeyDirection = new UdpKeyDirection();
        udpKeyDirection.setDirection(value);
        udpKeyDirection.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        sendMessageWithSequence((byte) ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL,
                (byte) ProtocolConstant.RemoteControl.COMMAND_ID_DIRECTION_CLICK, 0, udpKeyDirection);
    }

    /**
     * A receiver key (back 4, home 3, recents 187, annotation -100) pressed (0) or released (1):
     * command 0x20 with sequence 0.
     */
    private void sendKeyCode(int keyCode, int keyAction) {
        UdpKeyCode udpKeyCode = new UdpKeyCode();
        udpKeyCode.setKeyCode(keyCode);
        udpKeyCode.setKeyAction(keyAction);
        udpKeyCode.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        sendMessageWithSequence((byte) ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL,
                (byte) ProtocolConstant.RemoteControl.COMMAND_ID_C2R_EXECUTE_KEY_ACTION, 0, udpKeyCode);
    }

    /**
     * The function value is passed through unchanged, with sequence 0 like the other key messages.
     */
    private void sendFunctionKey(int value) {
        UdpKeyFunction udpKeyFunction = new UdpKeyFunction();
        udpKeyFunction.setFunction(value);
        udpKeyFunction.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        sendMessageWithSequence((byte) ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL,
                (byte) ProtocolConstant.RemoteControl.COMMAND_ID_FUNCTION_CLICK, 0, udpKeyFunction);
    }

    /**
     * Text goes through AppContext's message sender rather than the control connection, with no
     * sequence set here.
     */
    private void sendText(String str) {
        InputText text = new InputText();
        text.setContent(str);
        AppContext.getMessageSender().sendMessage((byte) ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL,
                (byte) ProtocolConstant.RemoteControl.COMMAND_ID_C2R_INPUT_TEXT, text);
    }

}

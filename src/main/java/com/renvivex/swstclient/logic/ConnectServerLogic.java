/*
 * Drives the client side of a session with a receiver: it sends connect, lock, control and
 * full-screen messages through MessageSender, and turns the receiver's replies into updates of
 * AppConfig, the server session and the device manager, plus events on the app EventBus. Control
 * enters in two ways: bus actions listed in registerObserver, and NetworkStateManager callbacks,
 * which this class receives as a listener from construction on. Incoming protocol messages arrive
 * as the "action_receive" bus action and are routed by command id in dispatchIncoming to one
 * handler each. Three fields carry state between callbacks: the PIN recorded by
 * "action_record_pin", the last window count and the window-lock flag. A PIN must be recorded
 * before "action_connect_complete" for it to travel in the connect request.
 */
package com.renvivex.swstclient.logic;

import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.connect.ActiveState;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.ConnectRequest;
import com.renvivex.easiair.protocol.connect.ConnectResponse;
import com.renvivex.easiair.protocol.connect.FeatureStateMessage;
import com.renvivex.easiair.protocol.connect.FlexibleMessage;
import com.renvivex.easiair.protocol.connect.FullScreenMessage;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.easiair.protocol.connect.LockModeChangeMessage;
import com.renvivex.easiair.protocol.connect.LockState;
import com.renvivex.easiair.protocol.connect.UndefinedMessage;
import com.renvivex.easiair.protocol.connect.WindowCount;
import com.renvivex.easiair.protocol.flexible.ChromeOSEnv;
import com.renvivex.libdiscovery.ble.BLEUtil;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.MyApplication;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.discover.data.ConnectHistory;
import com.renvivex.swstclient.discover.data.ConnectHistoryManager;
import com.renvivex.swstclient.module.base.component.BaseComponent;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.action.DeviceAction;
import com.renvivex.swstclient.module.base.component.action.SharedWebappAction;
import com.renvivex.swstclient.module.base.component.params.AdditionParams;
import com.renvivex.swstclient.module.base.component.params.ConfirmParams;
import com.renvivex.swstclient.module.base.network.NetworkStateManager;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.base.util.DeviceUuidUtil;
import com.renvivex.swstclient.module.base.util.VersionUtil;
import com.renvivex.swstclient.module.base.util.EventTracker;
import com.renvivex.swstclient.module.base.util.IpUtils;
import com.renvivex.swstclient.module.base.util.ToastUtils;
import com.renvivex.swstclient.module.network.util.MessageSender;
import app.AppContext;
import entity.Device;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;
import model.DeviceInfo;
import provider.DeviceNameProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Besides reacting to bus actions, it forwards each network change as "action_network_changed"
 * with a Boolean connectivity value in obj.
 */
public class ConnectServerLogic extends BaseComponent implements NetworkStateManager.NetworkStateListener {
    private static final String TAG = "ConnectServerLogic";
    /**
     * ACQUIRE_INPUT and ACQUIRE_SEARCH are the arg1 values of "action_connect_complete" that pick
     * the analytics event in onConnectSucceed; any other value records no event.
     */
    private static final int ACQUIRE_INPUT = 1;
    private static final int ACQUIRE_SEARCH = 2;

    /**
     * Null until "action_record_pin" arrives; every later connect request carries whatever value
     * is held at that moment.
     */
    private String pinCode;
    /**
     * Starts at 0, is replaced by each window-count report, and is lowered by one on
     * "action_reduce_window_num"; reportDeviceState compares it with the device manager's maximum.
     */
    private int windowCount;
    /**
     * Set only from screen-lock reports; "action_query_window_lock" replays it, but only when it
     * is true.
     */
    private boolean windowsLocked;

    /**
     * The listener is registered here rather than in registerObserver, so network events can be
     * posted before bus subscriptions exist; removeObserver is where it is taken off again.
     */
    public ConnectServerLogic() {
        registerNetworkListener();
        XLog.debug(TAG, "ConnectServerLogic init hash: " + hashCode());
    }

    /**
     * Asks the device manager for the main function of the device, then for the granted state of
     * that function's state at the given position, and accepts only 17. canControl checks that the
     * function list is non-empty before calling this.
     */
    private boolean matchesFunctionState(DeviceInfo deviceInfo, int position) {
        Function function = AppContext.getDeviceManager().getMainFunction(deviceInfo.getFunctions());
        int windowState = AppContext.getDeviceManager().getGrantedState(function.getState(), position);
        return windowState == 17;
    }

    /**
     * True when the main function's type is 4; canControl refuses control for such devices.
     */
    private boolean isSpecialDeviceType(DeviceInfo deviceInfo) {
        return AppContext.getDeviceManager().getMainFunction(deviceInfo.getFunctions()).getType() == 4;
    }

    /**
     * All five conditions must hold. Because && stops at the first false, the size check runs
     * first and the two helpers that read the main function are reached only for devices with at
     * least one function.
     */
    private boolean canControl(DeviceInfo deviceInfo, int position) {
        return deviceInfo.getFunctions().size() != 0
                && AppContext.getDeviceManager().isMirrorOrControl(deviceInfo)
                && matchesFunctionState(deviceInfo, position)
                && AppContext.getDeviceManager().getActiveDeviceName() != null
                && !isSpecialDeviceType(deviceInfo);
    }

    /**
     * True only for a device with no functions whose granted state for state 0 at this position is
     * 16; reportDeviceState combines this with the window limit.
     */
    private boolean isEmptyAbnormal(DeviceInfo deviceInfo, int position) {
        return deviceInfo.getFunctions().isEmpty()
                && AppContext.getDeviceManager().getGrantedState(0, position) == 16;
    }

    /**
     * Describes this client as a device (fixed identity string, local device name, type 1, current
     * protocol version) so the one-key disconnect can send a single report about itself.
     */
    private DeviceInfo createLocalDeviceInfo() {
        DeviceInfo localDeviceInfo = new DeviceInfo();
        localDeviceInfo.setIdentity("whatever");
        localDeviceInfo.setName(DeviceNameProvider.getInstance().getDeviceName());
        localDeviceInfo.setType(1);
        localDeviceInfo.setProtoVersion(ProtocolConstant.PROTOCOL_VERSION);
        return localDeviceInfo;
    }

    /**
     * Only locking posts the toast event; an unlock passes silently.
     */
    private void showLockedToast(boolean locked) {
        if (locked) {
            EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.server_locked_state_toast"));
        }
    }

    /**
     * Records analytics for a finished connection. The input path also sends the connect mode name
     * from getConnectModeName; the search path sends only the result.
     */
    private void onConnectSucceed(int ipAcquireType) {
        XLog.debug(TAG, "onConnectSucceedEvent ipAcquireType: " + ipAcquireType);
        if (ipAcquireType == ACQUIRE_INPUT) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("result_str", "Success");
            data.put("connect_mode", getConnectModeName());
            EventTracker.trackEvent("client_connect_input", data);
        } else if (ipAcquireType == ACQUIRE_SEARCH) {
            EventTracker.trackEventParam("client_connect_search", "result_str", "Success");
        }
    }

    /**
     * Stores each entry inverted, as a disabled flag. Example: a map {22: false} marks feature 22
     * disabled, posts the WebApp stop action, and then the single changed-state event. A null or
     * empty map only logs a warning and posts nothing.
     */
    private void onFeatureStateReport(FeatureStateMessage message) {
        XLog.debug(TAG, "onFeatureStateReport: " + message);

        Map<Integer, Boolean> featureStates = message.getFeatureStates();
        if (featureStates != null && !featureStates.isEmpty()) {
            for (Map.Entry<Integer, Boolean> entry : featureStates.entrySet()) {
                int commandType = entry.getKey();
                boolean enabled = entry.getValue();
                boolean disabled = !enabled;

                AppConfig.getInstance().setFeatureDisabled(commandType, disabled);
                XLog.debug(TAG, "Feature state updated: commandType=" + commandType + ", enabled=" + enabled + ", disabled=" + disabled);

                // A shared web app feature (command type 22) that is disabled also tells the WebApp
                // screen to close. The changed-state event is posted once, after all entries have
                // been applied.
                if (commandType == ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP && !enabled) {
                    XLog.debug(TAG, "SharedWebApp session stopped, notifying Activity to close");
                    EventBus.getInstance().post(new SharedWebappAction("action_shared_webapp_session_stopped"));
                }
            }

            EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.action_feature_state_changed"));
        } else {
            XLog.warn(TAG, "onFeatureStateReport: featureStates is null or empty");
        }
    }

    /**
     * The session is updated before the event, so listeners reading the session see the new lock
     * value; used both for receiver reports and for the local toggle.
     */
    private void onLockStateChange(boolean locked) {
        AppContext.getServerSession().setLocked(locked);
        EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.server_lock_state_change"));
    }

    /**
     * Reads the lock flag back from the session, so it must run after onLockStateChange for the
     * toggled value to be the one sent.
     */
    private void sendLockModeChange() {
        LockModeChangeMessage lockModeChangeMessage = new LockModeChangeMessage();
        lockModeChangeMessage.setLockMode(AppContext.getServerSession().isLocked());
        MessageSender.send((byte) ProtocolConstant.Connect.COMMAND_TYPE_CONNECT, (byte) ProtocolConstant.Connect.COMMAND_ID_C2R_CONTROL_LOCK_STATE, lockModeChangeMessage);
    }

    /**
     * The device manager digests the grant message, and its result travels as the event's obj.
     */
    private void onServerGrant(Message message) {
        Action action = new ConnectServerAction<>("ConnectServerLogic.action_server_grant");
        action.setObj(AppContext.getDeviceManager().onGrantedRequest(message));
        EventBus.getInstance().post(action);
    }

    /**
     * Only the value 1 counts as registered in AppConfig; the raw integer is still passed with the
     * event.
     */
    private void onActivated(Message message) {
        ActiveState activeState = (ActiveState) message;
        int isActivated = activeState.getActivated();
        AppConfig.getInstance().setServerRegistered(isActivated == 1);
        EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.action_registered", isActivated));
    }

    /**
     * Same rule as activation: only 1 sets the flag, while listeners receive the raw value.
     */
    private void onWindowsLocked(Message message) {
        LockState lockState = (LockState) message;
        int lockWindow = lockState.getWindowsLocked();
        windowsLocked = (lockWindow == 1);
        EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.action_server_lock_window", lockWindow));
    }

    /**
     * The device manager's request list is refreshed before the list-change event is posted.
     */
    private void onDeviceListChange(Message message) {
        AppContext.getDeviceManager().onReportRequest(message);
        EventBus.getInstance().post(new DeviceAction<>("DeviceLogic.action_device_list_change"));
    }

    /**
     * Result type 1 is success. Types -100 and -101 post a failure with their own string and the
     * flag false; -104 posts its own string with true; any other type posts the receiver's
     * failReason, or a default string when that is empty, also with true.
     */
    private void onConnectResponse(Message message) {
        ConnectResponse connectResponse = (ConnectResponse) message;
        if (connectResponse.getResultType() == 1) {
            applyReceiverInfo(
                    connectResponse.getReceiverType(),
                    connectResponse.getReceiverVersion(),
                    connectResponse.getVersion(),
                    connectResponse.getFlavor(),
                    connectResponse.isInSameNetwork(),
                    connectResponse.getReceiverName(),
                    connectResponse.isSupportIndividualPurchase()
            );
            // Receiver info, control mode and functions are stored before any event is posted, so
            // listeners reading AppConfig or the session see the new values. A new session starts
            // unlocked: a receiver in lock mode reports it with its lock-mode message.
            AppContext.getServerSession().setLocked(false);
            updateConnectMode(connectResponse.getControlMode());
            applyFunctions(connectResponse.getFunctions());

            // The WebApp monitor is started at most once per response, because the loop breaks
            // after the first shared web app function.
            int[] functions = connectResponse.getFunctions();
            // A response without a function array starts no WebApp monitor.
            if (functions != null) {
                for (int function : functions) {
                    if (function == ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP) {
                        XLog.debug(TAG, "Receiver supports WebApp, auto-registering monitor");
                        SharedWebAppLogic.startAppMonitor();
                        break;
                    }
                }
            }

            // Stored before the success events below, so their listeners see the receiver's touch
            // support.
            boolean isTouchable = connectResponse.isTouchable();
            AppConfig.getInstance().setReceiverTouchable(isTouchable);
            XLog.debug(TAG, "onServiceConnected: receiver touchable = " + isTouchable);

            // Receiver type goes in arg1 and the maximum window count in obj; that count falls
            // back to 6 when the getter throws.
            Action action = new ConnectServerAction<>("ConnectServerLogic.action_get_receiver_type");
            action.setArg1(connectResponse.getReceiverType());
            action.setObj(getMaxWindowCount(connectResponse));
            EventBus.getInstance().post(action);
            XLog.debug(TAG, "onServiceConnected: " + connectResponse);
            // Posted after the receiver-type event, so listeners of success already have the type
            // and window limit.
            EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.action_server_response_success"));
            // History is saved last and keyed by the compressed device UUID; an empty result skips
            // saving.
            saveConnectHistory(connectResponse.getReceiverName(), BLEUtil.INSTANCE.compressUuid(connectResponse.getDeviceUuid()));
        } else if (connectResponse.getResultType() == -100) {
            ConnectServerAction failedAction = new ConnectServerAction<>(
                    "ConnectServerLogic.action_server_response_failure",
                    MyApplication.getInstance().getString(R.string.connect_failure_result_100),
                    false
            );
            EventBus.getInstance().post(failedAction);
        } else if (connectResponse.getResultType() == -101) {
            ConnectServerAction failedAction = new ConnectServerAction<>(
                    "ConnectServerLogic.action_server_response_failure",
                    MyApplication.getInstance().getString(R.string.connect_failure_result_101),
                    false
            );
            EventBus.getInstance().post(failedAction);
        } else if (connectResponse.getResultType() == -104) {
            ConnectServerAction failedAction = new ConnectServerAction<>(
                    "ConnectServerLogic.action_server_response_failure",
                    MyApplication.getInstance().getString(R.string.connect_failure_result_104),
                    true
            );
            EventBus.getInstance().post(failedAction);
        } else {
            String failReason = connectResponse.getFailReason();
            ConnectServerAction actionFailed;
            if (TextUtils.isEmpty(failReason)) {
                actionFailed = new ConnectServerAction<>(
                        "ConnectServerLogic.action_server_response_failure",
                        MyApplication.getInstance().getString(R.string.connect_failure_default),
                        true
                );
            } else {
                actionFailed = new ConnectServerAction<>(
                        "ConnectServerLogic.action_server_response_failure",
                        failReason,
                        true
                );
            }
            EventBus.getInstance().post(actionFailed);
        }
    }

    /**
     * The WebApp stop event goes out before the disconnect event, and a failure while posting it
     * is caught, so the disconnect event is always reached.
     */
    private void onServiceDisconnect() {
        XLog.debug(TAG, "onServiceDisConnect: Server disconnected, cleaning up WebApp sessions");
        cleanupWebAppSessions();

        ConnectServerAction action = new ConnectServerAction<>(
                "ConnectServerLogic.action_server_response_disconnect"
        );
        EventBus.getInstance().post(action);
    }

    /**
     * Posts the grab-screen hint only when the count rises from at most 1 to at least 2: 1 to 3
     * posts it, 0 to 2 posts it, 2 to 3 does not. The field is overwritten after the comparison,
     * which needs the old value.
     */
    private void onWindowCount(Message message) {
        WindowCount windowCountMessage = (WindowCount) message;
        int windowNum = windowCountMessage.getNumOfWindows();
        AppContext.getDeviceManager().setCurrentCount(windowNum);
        if (windowCount <= 1 && windowNum >= 2) {
            EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.action_show_grab_screen_hint"));
        }
        windowCount = windowNum;
        EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.action_server_notify_window_num", windowCount));
    }

    /**
     * The device comes from the view's tag. When the device manager holds a matching request
     * (lookup flag true), a granted response for position 1 is sent and the view is reported with
     * true; otherwise nothing is sent and the view is reported with false.
     */
    private void reportAdditionState(View view) {
        DeviceInfo deviceInfo = (DeviceInfo) view.getTag();
        Action action = new ConnectServerAction<>("ConnectServerLogic.action_report_addition_state_response");
        if (AppContext.getDeviceManager().containsRequest(deviceInfo, true)) {
            MessageSender.send((byte) ProtocolConstant.Connect.COMMAND_TYPE_CONNECT, (byte) ProtocolConstant.Connect.COMMAND_ID_C2R_ADMIN_CONTROL_MESSAGE, AppContext.getDeviceManager().createGrantedResponse(deviceInfo, 1, true));
            action.setParams(new AdditionParams(view, true));
        } else {
            action.setParams(new AdditionParams(view, false));
        }
        EventBus.getInstance().post(action);
    }

    /**
     * Example: with a maximum of 4, a window count of 4 and a device that has no functions and
     * state 16, the abnormal event carries 4 and the formatted limit text, nothing is sent and the
     * views are reported with false. In every other case a granted response for the position is
     * sent and the views are reported with true.
     */
    private void reportDeviceState(View leftView, View rightView, DeviceInfo deviceInfo, int position) {
        if (windowCount >= AppContext.getDeviceManager().getMaxCount() && isEmptyAbnormal(deviceInfo, position)) {
            Action action = new DeviceAction<>("DeviceLogic.action_state_abnormal");
            action.setArg1(AppContext.getDeviceManager().getMaxCount());
            action.setArg2(MyApplication.getInstance().getString(R.string.device_window_limit, AppContext.getDeviceManager().getMaxCount()));
            EventBus.getInstance().post(action);
            postStateResponse(leftView, rightView, false);
        } else {
            MessageSender.send((byte) ProtocolConstant.Connect.COMMAND_TYPE_CONNECT, (byte) ProtocolConstant.Connect.COMMAND_ID_C2R_ADMIN_CONTROL_MESSAGE, AppContext.getDeviceManager().createGrantedResponse(deviceInfo, position, false));
            postStateResponse(leftView, rightView, true);
        }
    }

    /**
     * A null device only logs; otherwise a one-function granted message with command type 1 and
     * the given state is sent.
     */
    private void sendDisconnectReport(DeviceInfo deviceInfo, byte functionState) {
        if (deviceInfo == null) {
            XLog.warn(TAG, "sendDisconnectReport deviceInfo null.");
            return;
        }
        BaseGranted baseGranted = buildGrantedMessage(deviceInfo, (byte) 1, functionState);
        MessageSender.send((byte) ProtocolConstant.Connect.COMMAND_TYPE_CONNECT, (byte) ProtocolConstant.Connect.COMMAND_ID_C2R_ADMIN_CONTROL_MESSAGE, baseGranted);
    }

    /**
     * The device comes from the right view's tag. Without a matching request (lookup flag false)
     * the views are reported with false. A handled confirmation reports at position 0 without the
     * control checks; an unhandled one that passes canControl is posted for confirmation with
     * nothing sent; otherwise the state is reported at the given position.
     */
    private void onControlConfirm(ConfirmParams confirmParams) {
        View leftView = confirmParams.getLeftView();
        View rightView = confirmParams.getRightView();
        int position = confirmParams.getPosition();
        DeviceInfo deviceInfo = (DeviceInfo) rightView.getTag();
        if (AppContext.getDeviceManager().containsRequest(deviceInfo, false)) {
            if (confirmParams.isHandled()) {
                reportDeviceState(leftView, rightView, deviceInfo, 0);
            } else if (canControl(deviceInfo, position)) {
                ConfirmParams confirm = new ConfirmParams(leftView, rightView, position);
                EventBus.getInstance().post(new DeviceAction<>("DeviceLogic.action_control_confirm", confirm));
            } else {
                reportDeviceState(leftView, rightView, deviceInfo, position);
            }
        } else {
            postStateResponse(leftView, rightView, false);
        }
    }

    /**
     * Each clickable view carries its DeviceInfo in the tag; ids not listed here are ignored.
     */
    private void onViewClick(View view) {
        int id = view.getId();
        if (id == R.id.item_btn_disconnect) {
            DeviceInfo deviceInfo = (DeviceInfo) view.getTag();
            sendDisconnectReport(deviceInfo, (byte) 19);
        } else if (id == R.id.ll_control) {
            DeviceInfo deviceInfo = (DeviceInfo) view.getTag();
            sendControlReport(deviceInfo);
        } else if (id == R.id.device_one_key_disconnect) {
            // Receivers at version 3.4.0 or newer get one report about this client with state 20;
            // older ones get one report with state 19 for each sorted request, each cast to
            // DeviceInfo.
            if (VersionUtil.compare(AppContext.getConfigProvider().getConfig().getReceiverVersion(), "3.4.0") >= 0) {
                DeviceInfo localDeviceInfo = createLocalDeviceInfo();
                sendDisconnectReport(localDeviceInfo, (byte) 20);
            } else {
                for (Device deviceInfo : AppContext.getDeviceManager().getSortedRequests()) {
                    sendDisconnectReport((DeviceInfo) deviceInfo, (byte) 19);
                }
            }
        }
    }

    /**
     * Sends command type 3 with state 17 when the device is controlling and 18 otherwise.
     */
    private void sendControlReport(DeviceInfo deviceInfo) {
        byte state;
        if (deviceInfo.isControlling()) {
            state = (byte) 17;
        } else {
            state = (byte) 18;
        }
        BaseGranted baseGranted = buildGrantedMessage(deviceInfo, (byte) 3, state);
        MessageSender.send((byte) ProtocolConstant.Connect.COMMAND_TYPE_CONNECT, (byte) ProtocolConstant.Connect.COMMAND_ID_C2R_ADMIN_CONTROL_MESSAGE, baseGranted);
    }

    /**
     * An empty receiver id only logs an error; otherwise the time is stored in milliseconds with
     * AppConfig's connect info.
     */
    private void saveConnectHistory(String receiverName, String receiverId) {
        if (TextUtils.isEmpty(receiverId)) {
            XLog.error(TAG, "Didn't have sererUuid, no need to save connect history!");
        } else {
            ConnectHistory history = new ConnectHistory();
            history.serverUuid = receiverId;
            history.serverName = receiverName;
            history.connectTime = new Date().getTime();
            history.connectInfo = AppConfig.getInstance().getConnectInfo();

            ConnectHistoryManager.getInstance().save(history);
        }
    }

    /**
     * The ChromeOSEnv object, with message id 6 and its class name set, is serialized by Gson, and
     * the JSON text becomes the payload of a FlexibleMessage.
     */
    private void sendChromeOSEnv() {
        ChromeOSEnv chromeOSEnv = new ChromeOSEnv();
        chromeOSEnv.setMessageId(6);
        chromeOSEnv.setMessageClass(ChromeOSEnv.class.getName());

        Gson gson = new Gson();
        String envJson = gson.toJson(chromeOSEnv);

        FlexibleMessage flexibleMessage = new FlexibleMessage();
        flexibleMessage.setPayload(envJson);

        MessageSender.send((byte) ProtocolConstant.Connect.COMMAND_TYPE_CONNECT, (byte) ProtocolConstant.Connect.COMMAND_ID_C2R_FLEXIBLE_MESSAGE, flexibleMessage);
    }

    /**
     * Connect type is 1 for an automatic reconnect and 0 otherwise. The request goes first, then
     * the ChromeOS environment on ChromeOS devices only, then an exit-control command when
     * reconnecting automatically while the session does not retain its grant.
     */
    private void sendConnectRequest(boolean isAutoReconnect) {
        ConnectRequest connectRequest = new ConnectRequest();
        connectRequest.setDeviceName(DeviceNameProvider.getInstance().getDeviceName());
        connectRequest.setDeviceType(1);
        connectRequest.setPinCode(pinCode);
        connectRequest.setConnectType(isAutoReconnect ? 1 : 0);
        connectRequest.setDeviceVersion(DeviceUtils.getVersionName(MyApplication.getInstance()));
        connectRequest.setFunctions(AppConfig.getInstance().getSupportedFunctions());
        connectRequest.setDeviceUuid(DeviceUuidUtil.getDeviceUuid(MyApplication.getInstance()));
        connectRequest.setOriginIp(IpUtils.getLocalIp());

        MessageSender.send((byte) ProtocolConstant.Connect.COMMAND_TYPE_CONNECT, (byte) ProtocolConstant.Connect.COMMAND_ID_C2R_CONNECT_REQUEST, connectRequest);

        if (DeviceUtils.isChromeOs(MyApplication.getInstance())) {
            sendChromeOSEnv();
        }
        if (isAutoReconnect && !AppContext.getServerSession().isGrantRetained()) {
            sendCancelRequest();
        }
    }

    /**
     * Wraps the two views and the outcome in ConfirmParams for the "action_report_state_response"
     * event.
     */
    private void postStateResponse(View leftView, View rightView, boolean isNormal) {
        ConfirmParams confirm = new ConfirmParams(leftView, rightView, isNormal);
        Action action = new ConnectServerAction<>("ConnectServerLogic.action_report_state_response");
        action.setParams(confirm);
        EventBus.getInstance().post(action);
    }

    /**
     * Connect status and capability flags are reset to 0 first, so bit 0 of the flags depends only
     * on this response. Null flavor or name are stored as empty strings.
     */
    private void applyReceiverInfo(int deviceType, String receiverVersion, int protocolVersion, String flavor, boolean sameNetwork, String deviceName, boolean individualPurchase) {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setConnectStatus((byte) 0);
        appConfig.setReceiverType(deviceType);
        appConfig.setCapabilityFlags(0);

        appConfig.setReceiverVersion(receiverVersion);
        appConfig.setFlavor(flavor == null ? "" : flavor);

        appConfig.setInSameNetwork(sameNetwork);
        appConfig.setReceiverName(deviceName == null ? "" : deviceName);

        appConfig.setSupportIndividualPurchase(individualPurchase);

        if (receiverVersion != null && receiverVersion.startsWith("1.0.3")) {
            appConfig.setProtocolVersion(3);
        } else {
            appConfig.setProtocolVersion(protocolVersion);
        }

        if (protocolVersion < 6) {
            appConfig.setCapabilityFlags(appConfig.getCapabilityFlags() & ~1);
        } else {
            appConfig.setCapabilityFlags(appConfig.getCapabilityFlags() | 1);
        }
    }

    /**
     * Only 1 means advance mode; any other value, including unknown ones, stores normal mode 0 in
     * both the config and the session.
     */
    private void updateConnectMode(int controlMode) {
        XLog.debug(TAG, "updateConnectMode:" + controlMode);
        boolean isAdvance = controlMode == 1;
        AppContext.getConfigProvider().getConfig().setAdvanceMode(isAdvance);
        if(isAdvance) {
            AppContext.getServerSession().setControlMode(1);
        } else {
            AppContext.getServerSession().setControlMode(0);
        }
    }

    /**
     * The array is stored as received; the session gets no copy made here.
     */
    private void applyFunctions(int[] functions) {
        AppContext.getServerSession().setFunctions(functions);
    }

    /**
     * params[0] must be a Message; each case casts it to the type its command id implies, and
     * unknown ids are ignored.
     */
    private void dispatchIncoming(Object... params) {
        Message msg = (Message) params[0];
        switch (msg.getCommandId()) {
            case ProtocolConstant.Connect.COMMAND_ID_R2C_CONNECT_RESPONSE:
                onConnectResponse(msg);
                break;
            case ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_DEVICE_STATE:
                onDeviceListChange(msg);
                break;
            case ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_CONTROL_STATE:
                onServerGrant(msg);
                break;
            case ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_ACTIVE_STATE:
                onActivated(msg);
                break;
            case ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_MESSAGE:
                EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.action_report_msg", ((UndefinedMessage) msg).getMessage()));
                break;
            case ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_LOCK_STATE:
                // Any lock-state report marks lock mode as supported before the state is applied
                // and the toast check runs.
                AppContext.getServerSession().setLockModeSupported(true);
                LockModeChangeMessage lockModeChangeMessage =  (LockModeChangeMessage) msg;
                onLockStateChange(lockModeChangeMessage.getLockMode());
                showLockedToast(lockModeChangeMessage.getLockMode());
                break;
            case ProtocolConstant.Connect.COMMAND_ID_R2C_DISCONNECT:
                onServiceDisconnect();
                break;
            case ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_SCREEN_LOCK_STATE:
                onWindowsLocked(msg);
                break;
            case ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_WINDOW_COUNT:
                onWindowCount(msg);
                break;
            case ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_FULL_SCREEN_STATE:
                // The event carries the full-screen state as read back from AppConfig after
                // storing, not the raw message value.
                AppConfig.getInstance().setFullScreen(((FullScreenMessage) msg).getFullScreen());
                Action action = new ConnectServerAction<>("ConnectServerLogic.action_grab_screen_report");
                action.setObj(AppConfig.getInstance().getFullScreenState());
                EventBus.getInstance().post(action);
                break;
            case ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_FEATURE_STATE:
                onFeatureStateReport((FeatureStateMessage) msg);
                break;
            case ProtocolConstant.Connect.COMMAND_ID_R2C_FLEXIBLE_MESSAGE:
                // Flexible messages are not handled here; the dispatcher singleton routes them by
                // their own content.
                FlexibleMessageDispatcher.getInstance().dispatch((FlexibleMessage) msg);
                break;
            default:
                break;
        }
    }

    /**
     * Catching here keeps an exception from the bus from stopping onServiceDisconnect before the
     * disconnect event.
     */
    private void cleanupWebAppSessions() {
        try {
            XLog.debug(TAG, "cleanupWebAppSessionsOnDisconnect: Cleaning up all WebApp sessions");

            EventBus.getInstance().post(new SharedWebappAction("action_shared_webapp_session_stopped_by_disconnect"));

            XLog.debug(TAG, "cleanupWebAppSessionsOnDisconnect: All WebApp sessions cleaned up");
        } catch (Exception e) {
            XLog.errorWithThrowable(TAG, "cleanupWebAppSessionsOnDisconnect: Error cleaning up WebApp sessions", e);
        }
    }

    /**
     * Copies the device's identity, name, type and protocol version and attaches exactly one
     * Function with the given command type and state; shared by the disconnect and control
     * reports.
     */
    private BaseGranted buildGrantedMessage(DeviceInfo deviceInfo, byte commandType, byte functionState) {
        BaseGranted grantedMessage = new BaseGranted();
        grantedMessage.setIdentity(deviceInfo.getIdentity());
        grantedMessage.setName(deviceInfo.getName());
        grantedMessage.setType(deviceInfo.getType());
        grantedMessage.setProtoVersion(deviceInfo.getProtoVersion());
        Function[] functions = new Function[1];
        Function function = new Function();
        functions[0] = function;
        function.setType(commandType);
        function.setState(functionState);
        grantedMessage.setFunctions(functions);
        return grantedMessage;
    }

    /**
     * Sends the exit-control command with no payload; used by "action_exit_grant" and by automatic
     * reconnects without a retained grant.
     */
    private void sendCancelRequest() {
        MessageSender.sendCommand((byte) ProtocolConstant.Connect.COMMAND_TYPE_CONNECT, (byte) ProtocolConstant.Connect.COMMAND_ID_C2R_EXIT_CONTROL_MODE);
    }

    /**
     * Reads AppConfig's advance flag at call time: "advance" when set, "6-digit" otherwise.
     */
    private String getConnectModeName() {
        if (AppConfig.getInstance().isAdvanceMode()) {
            return "advance";
        }
        return "6-digit";
    }

    /**
     * Any exception from the getter leaves the default of 6; otherwise the receiver's value is
     * returned unchanged.
     */
    private int getMaxWindowCount(ConnectResponse connectResponse) {
        int maxWindowCount = 6;
        try {
            maxWindowCount = connectResponse.getMaxWindowCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxWindowCount;
    }

    /**
     * Sends the requested full-screen state; the receiver's answer comes back as a full-screen
     * report in dispatchIncoming.
     */
    private void sendFullScreenMessage(boolean ifFull) {
        FullScreenMessage fullScreenMessage = new FullScreenMessage();
        fullScreenMessage.setFullScreen(ifFull);
        MessageSender.send((byte) ProtocolConstant.Connect.COMMAND_TYPE_CONNECT, (byte) ProtocolConstant.Connect.COMMAND_ID_C2R_REQUEST_FULL_SCREEN, fullScreenMessage);
    }

    private void registerNetworkListener() {
        XLog.debug(TAG, "ConnectServerLogic init register network state listener");
        NetworkStateManager.addListener(this);
    }

    /**
     * The three network callbacks post the same action name and differ only in obj: false here,
     * true on availability and the new state's connected flag on change.
     */
    @Override
    public void onNetworkUnavailable() {
        XLog.debug("Fun-System", "onNetworkUnavailable");
        ConnectServerAction action = new ConnectServerAction<>("ConnectServerLogic.action_network_changed");
        action.setObj(false);
        EventBus.getInstance().post(action);
    }

    @Override
    public void onNetworkChanged(NetworkStateManager.NetworkState oldState,
                                 NetworkStateManager.NetworkState newState) {
        // oldState may be null and is logged as "null"; newState is dereferenced directly.
        XLog.debug("Fun-System", "onNetworkChanged: old=" +
            (oldState != null ? (Object) oldState.connected : "null") +
            ", new=" + newState.connected);

        ConnectServerAction action = new ConnectServerAction<>("ConnectServerLogic.action_network_changed");
        action.setObj(newState.connected);
        EventBus.getInstance().post(action);
    }

    @Override
    public void onNetworkAvailable(NetworkStateManager.NetworkState state) {
        XLog.debug("Fun-System", "onNetworkAvailable: " + state.connected);
        ConnectServerAction action = new ConnectServerAction<>("ConnectServerLogic.action_network_changed");
        // Posts true whatever state.connected holds; the flag is only logged.
        action.setObj(true);
        EventBus.getInstance().post(action);
    }

    @Override
    public void registerObserver() {
        // None of the action names this class posts appears in this list, so its own events never
        // come back into this switch.
        String[] actions = new String[]{
                "ConnectServerLogic.action_connect_complete",
                "ConnectServerLogic.action_record_pin",
                "ConnectServerLogic.action_receive",
                "ConnectServerLogic.change_server_lock_state",
                "ConnectServerLogic.action_query_window_lock",
                "ConnectServerLogic.action_grab_screen",
                "ConnectServerLogic.action_get_window_num",
                "ConnectServerLogic.action_reduce_window_num",
                "ConnectServerLogic.action_exit_grant",
                "ConnectServerLogic.action_report_addition_state",
                "ConnectServerLogic.action_report_state_normal",
                "ConnectServerLogic.action_report_state",
                "ConnectServerLogic.action_control_mode_change",
                "ConnectServerLogic.show_toast"
        };
        Disposable disposable = createDefaultObservable(ConnectServerAction.class,
                actions)
                .subscribe(new Consumer<ConnectServerAction>() {
                    @Override
                    public void accept(ConnectServerAction action) throws Exception {
                        String what = action.getAction();
                        switch (what) {
                            case "ConnectServerLogic.action_connect_complete":
                                onConnectSucceed(action.getArg1());
                                // obj must be a Boolean saying whether this is an automatic
                                // reconnect; analytics are recorded before the request is sent.
                                sendConnectRequest((Boolean) action.getObj());
                                break;
                            case "ConnectServerLogic.action_record_pin":
                                // Stored for the next connect request, which reads it when built.
                                pinCode = action.getArg2();
                                break;
                            case "ConnectServerLogic.action_receive":
                                dispatchIncoming(action.getMessage());
                                break;
                            case "ConnectServerLogic.action_report_state":
                                onControlConfirm((ConfirmParams) action.getParams());
                                break;
                            case "ConnectServerLogic.change_server_lock_state":
                                // Flips the session's lock, posts the change, then sends the new
                                // value; swapping the two calls would send the old value.
                                onLockStateChange(!AppContext.getServerSession().isLocked());
                                sendLockModeChange();
                                break;
                            case "ConnectServerLogic.action_query_window_lock":
                                // Only a locked state is replayed; when unlocked the query gets no
                                // answer.
                                if (windowsLocked) {
                                    EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.action_server_lock_window", 1));
                                }
                                break;
                            case "ConnectServerLogic.action_control_mode_change":
                                updateConnectMode(action.getArg1());
                                break;
                            case "ConnectServerLogic.action_grab_screen":
                                sendFullScreenMessage((Boolean) action.getObj());
                                break;
                            case "ConnectServerLogic.action_get_window_num":
                                EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.action_get_window_num_response", windowCount));
                                break;
                            case "ConnectServerLogic.action_reduce_window_num":
                                // Adjusts the local count without asking the receiver; the next
                                // window-count report overwrites it.
                                windowCount--;
                                break;
                            case "ConnectServerLogic.action_exit_grant":
                                sendCancelRequest();
                                break;
                            case "ConnectServerLogic.action_report_addition_state":
                                reportAdditionState(((AdditionParams) action.getParams()).getView());
                                break;
                            case "ConnectServerLogic.action_report_state_normal":
                                onViewClick((View) action.getObj());
                                break;
                            case "ConnectServerLogic.show_toast":
                                ToastUtils.show(MyApplication.getInstance(), action.getArg2());
                                break;
                        }
                    }
                });
        // Adding the subscription to the shared composite lets the base class dispose it when
        // observers are removed.
        mCompositeDisposable.add(disposable);
    }

    @Override
    public void removeObserver() {
        super.removeObserver();
        // Undoes the registration made in the constructor, after the base class's own teardown.
        NetworkStateManager.removeListener(this);
    }
}

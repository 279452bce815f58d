/*
 * Runs the client side of a remote desktop session through the event bus. registerObserver
 * subscribes to keyed RemoteDesktopAction events, and each handler sends protocol commands through
 * AppContext's message sender or acts on the video connector. A prepare request goes out directly
 * with the screen size, or, from protocol version 72 up, after the socket relay server reports its
 * port, in which case it also carries a RelayConfig. Replies arrive as received actions and are
 * routed by command id. A successful prepare reply opens the video connection, and other results
 * become failure actions. A main-thread Handler holds a 10 second timeout that a prepare starts
 * and that the quit keys and most failure results cancel.
 */
package com.renvivex.swstclient.module.desktop.logic;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.AppContext;

import com.bytello.common.utils.MaxLoadsEvaluator;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.ProtocolConstant.RemoteDesktop;
import com.renvivex.easiair.protocol.WindowSize;
import com.renvivex.easiair.protocol.remotedesktop.CastStartRequest;
import com.renvivex.easiair.protocol.remotedesktop.MarkModeMessage;
import com.renvivex.easiair.protocol.remotedesktop.MarkStateMessage;
import com.renvivex.easiair.protocol.remotedesktop.RedirectMessage;
import com.renvivex.easiair.protocol.remotedesktop.RelayConfig;
import com.renvivex.easiair.protocol.remotedesktop.RemoteDesktopRequest;
import com.renvivex.easiair.protocol.remotedesktop.RemoteDesktopResponse;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.api.network.IRelayServer;
import com.renvivex.swstclient.module.base.api.network.IRemoteDesktopConnector;
import com.renvivex.swstclient.module.base.component.BaseComponent;
import com.renvivex.swstclient.module.base.component.action.ActionRequest;
import com.renvivex.swstclient.module.base.component.action.RemoteDesktopAction;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.params.SizeParams;
import com.renvivex.swstclient.module.base.network.NetworkStateManager;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.base.util.WifiUtils;
import com.renvivex.swstclient.module.base.util.NetworkInfoCollector;
import com.renvivex.swstclient.module.base.util.IpUtils;
import com.renvivex.swstclient.module.desktop.R;
import com.renvivex.swstclient.module.network.SocketRelayServer;

public class RemoteDesktopLogic extends BaseComponent {

    private static final String TAG = "RemoteDesktopLogic";
    /**
     * Delay in milliseconds before the pending timeout message fires after a prepare request.
     */
    private static final int TIMEOUT_MS = 10000;
    // 请求关键帧的最小间隔
    private static final int KEY_FRAME_INTERVAL_MS = 2000;

    // 上次请求关键帧的时间戳
    private long lastKeyFrameTime = 0;
    /**
     * Bound to the main Looper, so the timeout always runs on the main thread whatever thread
     * scheduled it. Message 274 is the only one it acts on. That same code is scheduled on prepare
     * and removed everywhere the timer must be cancelled.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // On timeout it stops the sync, drops the video connection and posts the timeout
            // action. That action is also one of the quit keys, so the quit subscriber clears any
            // remaining 274 messages.
            if (msg.what == 274) {
                stopCast();
                remoteDesktopConnector.disConnect(true);
                EventBus.getInstance().post(new RemoteDesktopAction<String>("RemoteDesktopLogic.timeout"));
            }
        }
    };
    /**
     * Resolved once, when the component is constructed, and shared by every handler and by
     * removeObserver.
     */
    private IRemoteDesktopConnector remoteDesktopConnector = AppContext.getConnectionManager()
            .getRemoteDesktopConnector();

    @Override
    public void registerObserver() {
        // Each subscription filters the bus by key through createDefaultObservable and is added to
        // mCompositeDisposable, so all of them are released together.
        String[] prepareKeys = new String[]{"RemoteDesktopLogic.prepare_request"};
        mCompositeDisposable.add(createDefaultObservable(RemoteDesktopAction.class, prepareKeys)
                .subscribe(new Consumer<RemoteDesktopAction>() {
                    public void accept(RemoteDesktopAction action) throws Exception {
                        prepareRemoteDesktop();
                        // The timer is armed after the prepare request is issued. When the
                        // environment disables timeouts, no 274 message is queued and nothing
                        // cancels the attempt automatically.
                        if (!AppContext.getEnvironment().isTimeoutDisabled()) {
                            timeoutHandler
                                    .sendEmptyMessageDelayed(274,
                                                                     TIMEOUT_MS);
                        }
                    }

                }));

        String[] startKeys = new String[]{"RemoteDesktopLogic.start_request"};
        mCompositeDisposable.add(createDefaultObservable(RemoteDesktopAction.class, startKeys)
                .subscribe(new Consumer<RemoteDesktopAction>() {
                    public void accept(RemoteDesktopAction action) throws Exception {
                        // arg2 must be a "host:port" string, which startCast splits.
                        startCast(action.getArg2());
                    }

                }));
        String[] stopKeys = new String[]{"RemoteDesktopLogic.stop_request"};
        mCompositeDisposable.add(createDefaultObservable(RemoteDesktopAction.class, stopKeys)
                .subscribe(new Consumer<RemoteDesktopAction>() {
                    public void accept(RemoteDesktopAction action) throws Exception {
                        // A stop request tears down the video connection first and then tells the
                        // remote side to stop syncing. The timeout path does the same two steps in
                        // the opposite order.
                        remoteDesktopConnector.disConnect(true);
                        stopCast();
                    }

                }));

        String[] receiveKeys = new String[]{"RemoteDesktopLogic.action_receive"};

        mCompositeDisposable.add(createDefaultObservable(RemoteDesktopAction.class, receiveKeys)
                .subscribe(new Consumer<RemoteDesktopAction>() {
                    public void accept(RemoteDesktopAction action) throws Exception {
                        // Inbound protocol messages reach this component as actions carrying the
                        // message, and dispatchMessage routes them by command id.
                        onReceive(action.getMessage());
                    }

                }));

        String[] keyFrameRequestKeys = new String[]{"RemoteDesktopLogic.request_key_frame"};
        mCompositeDisposable.add(createDefaultObservable(RemoteDesktopAction.class, keyFrameRequestKeys)
                .subscribe((action) -> onKeyFrameRequest(action)));


        // Every one of these keys only cancels the pending timeout. Removing a message that is not
        // queued does nothing, so a repeated or late key is harmless.
        String[] quitKeys = new String[]{"RemoteDesktopLogic.quit", "RemoteDesktopLogic.keyboard", "RemoteDesktopLogic.out_of_limitation", "RemoteDesktopLogic.timeout", "RemoteDesktopLogic.success"};
        mCompositeDisposable.add(createDefaultObservable(RemoteDesktopAction.class, quitKeys)
                .subscribe(new Consumer<RemoteDesktopAction>() {
                    public void accept(RemoteDesktopAction action) throws Exception {
                        timeoutHandler.removeMessages(
                                274);
                    }
                }));
    }

    /**
     * Thin adapter for the lambda subscription. Throttling is done in requestKeyFrame.
     */
    private void onKeyFrameRequest(@NonNull RemoteDesktopAction action) throws Exception {
        requestKeyFrame();
    }

    @Override
    public void removeObserver() {
        // After the parent's removal step, the video connection is closed with the same flag the
        // stop request uses.
        super.removeObserver();
        remoteDesktopConnector.disConnect(true);
    }

    /**
     * Created lazily on the first relay-path prepare and reused afterwards.
     * sendPrepareRequestToRelay depends on it being set, which holds because the port listener is
     * only registered after it is created.
     */
    private MaxLoadsEvaluator maxLoadsEvaluator;

    private void onReceive(com.renvivex.easiair.protocol.Message message) {
        dispatchMessage(message);
    }

    private void prepareRemoteDesktop() {
        WindowSize windowSize = new WindowSize();
        // The larger of the two dimensions becomes the width and the smaller the height, so the
        // size is always reported in landscape. For example, 1080 and 2340 give a width of 2340
        // and a height of 1080.
        int screenWidth = Math.max(DeviceUtils.getScreenWidth(), DeviceUtils.getRealScreenHeight());
        int screenHeight = Math.min(DeviceUtils.getScreenWidth(), DeviceUtils.getRealScreenHeight());
        windowSize.setScreenWidth(screenWidth);
        windowSize.setScreenHeight(screenHeight);

        // At version 72 and above, the prepare request is deferred until the relay server has a
        // port. Below that, the bare WindowSize is sent at once and no relay is started.
        if (AppContext.getApplicationService()
                .getConfig()
                .getProtocolVersion() >= 72) {
            if (maxLoadsEvaluator == null) {
                maxLoadsEvaluator = new MaxLoadsEvaluator(AppContext.getApplicationService()
                        .getContext());
            }
            IRelayServer relayServer = AppContext.getConnectionManager().getRelayServer();
            // Only a SocketRelayServer gets the port listener. For any other relay type the server
            // is started, but no prepare request is sent from here.
            if (relayServer instanceof SocketRelayServer) {
                ((SocketRelayServer) relayServer).addSocketAddressListener(serverPort -> {
                    // The width and height captured here are the landscape-normalised values
                    // computed above.
                    sendPrepareRequestToRelay(screenWidth, screenHeight, serverPort);
                });
            }
            // startServer runs after the listener is attached, so a port reported during startup
            // still reaches sendPrepareRequestToRelay.
            relayServer.startServer();
        } else {
            AppContext.getMessageSender()
                    .sendMessage((byte) RemoteDesktop.COMMAND_TYPE_REMOTE_DESKTOP,
                            (byte) RemoteDesktop.COMMAND_ID_C2R_REQUEST_REMOTE_DESKTOP, windowSize);
        }
    }

    /**
     * 请求关键帧，距上次请求不足 KEY_FRAME_INTERVAL_MS 时忽略本次请求
     */
    private void requestKeyFrame() {
        // lastKeyFrameTime starts at 0, so the first request always passes. With a send at 10000
        // ms, a request at 11500 ms is ignored because 1500 < 2000, while one at 12000 ms is sent.
        // Ignored requests leave the timestamp unchanged, so bursts cannot push the next send
        // later.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastKeyFrameTime < KEY_FRAME_INTERVAL_MS) {
            XLog.info(TAG, "ignore key frame request");
            return;
        }
        lastKeyFrameTime = currentTime;
        XLog.info(TAG, "send key frame");
        AppContext.getMessageSender()
                .sendCommand((byte) RemoteDesktop.COMMAND_TYPE_REMOTE_DESKTOP, (byte) RemoteDesktop.COMMAND_C2R_REQUEST_KEY_FRAME);
    }

    private void startCast(String clientIp) {
        // For "host:5000" this sets the client IP to "host" and the port to 5000. Input with no
        // colon throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
        // NumberFormatException, before anything is sent.
        String clientIpAddr = clientIp.split(":")[0];
        int port = Integer.parseInt(clientIp.split(":")[1]);
        CastStartRequest config = new CastStartRequest();
        config.setPort(port);
        config.setClientIp(clientIpAddr);
        AppContext.getMessageSender()
                .sendMessage((byte) RemoteDesktop.COMMAND_TYPE_REMOTE_DESKTOP,
                        (byte) RemoteDesktop.COMMAND_C2R_START_SYNC, config);
    }

    /**
     * Sends only the stop-sync command. The video connector is handled separately by each caller.
     */
    private void stopCast() {
        AppContext.getMessageSender()
                .sendCommand((byte) RemoteDesktop.COMMAND_TYPE_REMOTE_DESKTOP,
                        (byte) RemoteDesktop.COMMAND_C2R_STOP_SYNC);
    }

    private void sendPrepareRequestToRelay(int screenWidth, int screenHeight, int relayPort) {
        // relayPort is the port the socket relay server reported. Max loads is evaluated fresh on
        // every prepare instead of being cached.
        RemoteDesktopRequest remoteDesktopRequest = buildRemoteDesktopRequest(screenWidth,
                                                                              screenHeight, maxLoadsEvaluator.evaluateMaxLoads(), relayPort);
        AppContext.getMessageSender()
                .sendMessage((byte) RemoteDesktop.COMMAND_TYPE_REMOTE_DESKTOP,
                        (byte) RemoteDesktop.COMMAND_ID_C2R_REQUEST_REMOTE_DESKTOP, remoteDesktopRequest);
    }

    /**
     * Static, and assembles the request from device and network state alone: local IP, relay port,
     * max loads, gateway, WiFi 6 support, and SSID, BSSID and ethernet flag.
     */
    @NonNull
    private static RemoteDesktopRequest buildRemoteDesktopRequest(int screenWidth, int screenHeight,
                                                                  int maxLoads, int relayPort) {
        // Builds a relay-enabled config, which is only done on the relay path.
        RelayConfig relayConfig = new RelayConfig(true);
        relayConfig.setRelayIp(IpUtils.getLocalIp());
        relayConfig.setRelayPort(relayPort);
        relayConfig.setMaxLoads(maxLoads);

        relayConfig.setGateway(DeviceUtils.getGatewayIp());

        // 获取WiFi6支持状态
        boolean wifi6Support = WifiUtils.isWifi6Supported(AppContext.getApplicationService()
                .getContext());
        relayConfig.setWifi6Support(wifi6Support);

        // Uses the shared network snapshot when one exists. Otherwise it collects network info
        // directly, so SSID, BSSID and the ethernet flag are filled in either way.
        NetworkStateManager.NetworkState currentState = NetworkStateManager.getState();
        if (currentState != null) {
            relayConfig.setWifiSsid(currentState.ssid);
            relayConfig.setWifiBssid(currentState.bssid);
            relayConfig.setEthernet(currentState.ethernet);

            XLog.info(TAG,
                   "Using global network state - Connected: " + currentState.connected + ", WiFi: "
                           + currentState.wifi + ", Ethernet: " + currentState.ethernet + ", NetworkId: "
                           + currentState.networkId());
        } else {
            XLog.warn(TAG, "Global network state is null, falling back to direct collection");
            Context context = AppContext.getApplicationService()
                    .getContext();
            NetworkInfoCollector networkInfoCollector = new NetworkInfoCollector(context);
            NetworkInfoCollector.NetworkInfo networkInfo = networkInfoCollector.collect();
            relayConfig.setWifiSsid(networkInfo.ssid);
            relayConfig.setWifiBssid(networkInfo.bssid);
            relayConfig.setEthernet(networkInfo.ethernet);
        }

        // 记录RelayConfig及WiFi6支持状态
        XLog.info(TAG, "Created RelayConfig - " + "WiFi6 Support: " + wifi6Support
                       + ", " + "IP: " + relayConfig.getRelayIp() + ", " + "Port: " + relayConfig.getRelayPort()
                       + ", " + "MaxLoads: " + maxLoads + ", WiFi SSID: " + relayConfig.getWifiSsid()
                       + ", WiFi BSSID: " + relayConfig.getWifiBssid() + ", IsEthernet: " + relayConfig.isEthernet()
                       + ", NetworkIdentifier: " + relayConfig.getNetworkIdentifier());

        // 支持WiFi6时记录详细的检测信息
        if (wifi6Support) {
            // The detail query runs only when support was detected, and only for logging; it does
            // not change the request.
            String detailedInfo = WifiUtils.getWifi6Details(AppContext.getApplicationService()
                                                                    .getContext());
            XLog.info(TAG, "WiFi6 Support Details:\n" + detailedInfo);
        }

        // The screen size travels alongside the relay config in the same request object.
        RemoteDesktopRequest remoteDesktopRequest = new RemoteDesktopRequest();
        remoteDesktopRequest.setRelayConfig(relayConfig);
        remoteDesktopRequest.setScreenWidth(screenWidth);
        remoteDesktopRequest.setScreenHeight(screenHeight);
        return remoteDesktopRequest;
    }

    private void dispatchMessage(com.renvivex.easiair.protocol.Message message) {
        // Each case casts the message to the concrete type expected for that command id. A message
        // whose class does not match throws ClassCastException. Unknown ids are ignored.
        switch (message.getCommandId()) {
            case RemoteDesktop.COMMAND_ID_R2C_RESPONSE_REMOTE_DESKTOP:
                handlePrepareResponse(message);
                break;
            case RemoteDesktop.COMMAND_R2C_REDIRECT_SERVER:
                handleRedirect((RedirectMessage) message);
                break;
            case RemoteDesktop.COMMAND_R2C_SHOW_MARK_BAR:
                // The bar state is forwarded as the action's object for UI subscribers.
                Action markStateAction = new RemoteDesktopAction(
                        "RemoteDesktopLogic.action_mark_state");
                markStateAction.setObj(((MarkStateMessage) message).getState());
                EventBus.getInstance().post(markStateAction);
                break;
            case RemoteDesktop.COMMAND_R2C_MARK_STATE_SYNC:
                MarkModeMessage markModeMessage = (MarkModeMessage) message;
                // Mode goes in the object and pen colour in arg1, so a listener must read both
                // fields.
                Action action = new RemoteDesktopAction(
                        "RemoteDesktopLogic.action_mark_mode");
                action.setObj(markModeMessage.getMode());
                action.setArg1(markModeMessage.getPenColor());
                EventBus.getInstance().post(action);
                break;
            case RemoteDesktop.COMMAND_R2C_STOP_SYNC:
                // The close type from the server is passed on with the server-close action.
                CloseBaseResponse resp = (CloseBaseResponse) message;
                EventBus.getInstance().post(new RemoteDesktopAction(
                        "RemoteDesktopLogic.action_server_close", resp.getType()));
                break;
            default:
                break;
        }
    }

    private void handlePrepareResponse(com.renvivex.easiair.protocol.Message message) {
        RemoteDesktopResponse remoteDesktopResponse = (RemoteDesktopResponse) message;
        // A result of 1 is the only success branch. It leaves the timeout pending, and only the
        // quit-key actions or a failure branch remove it.
        if (remoteDesktopResponse.getResultType() == 1) {
            XLog.info(TAG, "remote desktop prepare response success, connectedType=" + AppContext.getConnectionManager()
                    .getConnectedInfo()
                    .getConnectedType()
            );
            String videoHost = "";
            // For connected type 380, the video always comes from the connected server's IP and
            // the response's video IP is ignored. Otherwise the response's video IP is used,
            // falling back to the server IP when it is null or empty.
            if (AppContext.getConnectionManager()
                    .getConnectedInfo()
                    .getConnectedType() == 380) {
                videoHost = AppContext.getConnectionManager()
                        .getConnectedInfo()
                        .getServerIp(); //连接服务器的IP，即为视频流转发IP
            } else {
                videoHost = TextUtils.isEmpty(
                        remoteDesktopResponse.getVideoIp()) ? AppContext.getConnectionManager()
                        .getConnectedInfo()
                        .getServerIp() : remoteDesktopResponse.getVideoIp();
            }
            remoteDesktopConnector.connectToServer(videoHost,
                                                   remoteDesktopResponse.getVideoPort(), true);

            // The remote screen size from the response is forwarded to the mouse controller, so
            // pointer coordinates can be mapped to the remote screen.
            Action rspAction = new ActionRequest(
                    "MouseControllerLogic.action_remote_size");
            rspAction.setParams(
                    new SizeParams(remoteDesktopResponse.getScreenWidth(),
                                   remoteDesktopResponse.getScreenHeight()));
            EventBus.getInstance()
                    .post(rspAction);

            return;
        }
        // Every non-success branch except -101 cancels the timeout directly. -101 instead posts
        // out_of_limitation, which is one of the quit keys whose subscriber cancels it.
        if (remoteDesktopResponse.getResultType() == -100) {
            timeoutHandler.removeMessages(274);
            EventBus.getInstance()
                    .post(new RemoteDesktopAction<>(
                            "RemoteDesktopLogic.fail",
                            R.string.desktop_failed));
        } else if (remoteDesktopResponse.getResultType() == -102) {
            timeoutHandler.removeMessages(274);
            // Messages below version 2 get a generic refusal string. Version 2 and above get a
            // distinct server-deny action, leaving the UI to present it.
            if (message.getVersion() < 2) {
                EventBus.getInstance()
                        .post(new RemoteDesktopAction<>(
                                "RemoteDesktopLogic.fail",
                                R.string.desktop_refuse));
            } else {
                EventBus.getInstance().post(
                        new RemoteDesktopAction<String>(
                                "RemoteDesktopLogic.action_server_deny"));
            }
        } else if (remoteDesktopResponse.getResultType() == -101) {
            //超过最大的连接数
            EventBus.getInstance()
                    .post(new RemoteDesktopAction<>(
                            "RemoteDesktopLogic.out_of_limitation"));
        } else {
            timeoutHandler.removeMessages(274);
            // Any other result code falls through here, and the server's fail reason is used when
            // present. When it is empty, a fixed unknown-failure string is posted instead.
            String reason = ((BaseResponse) message).getFailReason();
            if (TextUtils.isEmpty(reason)) {
                EventBus.getInstance()
                        .post(new RemoteDesktopAction<>(
                                "RemoteDesktopLogic.fail",
                                R.string.unknown_failure));
            } else {
                EventBus.getInstance()
                        .post(new RemoteDesktopAction<>(
                                "RemoteDesktopLogic.fail",
                                reason));
            }
        }
    }

    private void handleRedirect(RedirectMessage redirectMessage) {
        // Only reason 1 acts. The connector is dropped and reopened to the new video address, both
        // with the flag set to false, unlike the true used on the prepare and stop paths. Any
        // other reason is ignored.
        if (redirectMessage.getReason() == 1) {
            remoteDesktopConnector.disConnect(false);
            remoteDesktopConnector.connectToServer(redirectMessage.getVideoIp(), redirectMessage.getVideoPort(), false);
        }
    }

    /**
     * 静态方法用于测试WiFi6检测功能
     */
    public static void logWifi6Detection() {
        // Any exception during detection is logged with its stack trace and swallowed, so calling
        // this diagnostic never propagates a failure to the caller.
        try {
            Context context = AppContext.getApplicationService()
                    .getContext();
            boolean isWifi6Supported = WifiUtils.isWifi6Supported(context);
            String wifi6Details = WifiUtils.getWifi6Details(context);

            XLog.info(TAG, "=== WiFi6 Detection Test Results ===");
            XLog.info(TAG, "WiFi6 Support: " + isWifi6Supported);
            XLog.info(TAG, "Detailed Information:\n" + wifi6Details);
            XLog.info(TAG, "=====================================");
        } catch (Exception e) {
            XLog.errorWithThrowable(TAG, "Error during WiFi6 detection test", e);
        }
    }
}

/*
 * Bridges shared WebApp traffic between the network layer and the event bus. Incoming messages
 * arrive as "action_shared_webapp_receive" actions, which registerObserver subscribes to and
 * passes to handleMessage. There the command type is checked and the command id selects a handler.
 * Each handler logs the message and reposts it as a SharedWebappAction with a more specific action
 * name, carrying the message object as its payload. The outgoing side is a set of static methods.
 * Each one builds a request and sends it through MessageSender only when the net service and its
 * command connector both exist; otherwise it logs an error and drops the request. The
 * subscription's lifetime is tied to mCompositeDisposable from BaseComponent.
 */
package com.renvivex.swstclient.logic;

import io.reactivex.functions.Consumer;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.sharedwebapp.AppSessionStartedNotification;
import com.renvivex.easiair.protocol.sharedwebapp.AppSessionStoppedNotification;
import com.renvivex.easiair.protocol.sharedwebapp.ClientWebAppStatusChange;
import com.renvivex.easiair.protocol.sharedwebapp.QueryWebAppListRequest;
import com.renvivex.easiair.protocol.sharedwebapp.StartAppMonitorRequest;
import com.renvivex.easiair.protocol.sharedwebapp.StartAppMonitorResponse;
import com.renvivex.easiair.protocol.sharedwebapp.StopAppMonitorRequest;
import com.renvivex.easiair.protocol.sharedwebapp.StopAppMonitorResponse;
import com.renvivex.easiair.protocol.sharedwebapp.WebAppListResponse;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.BaseComponent;
import com.renvivex.swstclient.module.base.component.action.SharedWebappAction;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.network.util.MessageSender;

/**
 * Sends shared WebApp requests to the server and forwards the server's
 * responses and notifications as actions.
 */
public class SharedWebAppLogic extends BaseComponent {
    private static final String TAG = "SharedWebAppLogic";

    /**
     * Dispatches a received shared WebApp message to its handler.
     */
    private void handleMessage(Message message) {
        // Messages of any other command type return here without effect.
        int commandType = message.getCommandType();
        if (commandType != ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP) {
            return;
        }

        int commandId = message.getCommandId();
        // Each case casts to the class that matches the command id, so the received message object
        // must already be that concrete type.
        switch (commandId) {
            case ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_APP_SESSION_STARTED:
                onAppSessionStarted((AppSessionStartedNotification) message);
                break;
            case ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_APP_SESSION_STOPPED:
                onAppSessionStopped((AppSessionStoppedNotification) message);
                break;
            case ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_APP_LIST_RESPONSE:
                onAppListResponse((WebAppListResponse) message);
                break;
            case ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_RESPONSE_START_MONITOR:
                onStartMonitorResponse((StartAppMonitorResponse) message);
                break;
            case ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_RESPONSE_STOP_MONITOR:
                onStopMonitorResponse((StopAppMonitorResponse) message);
                break;
            // Unrecognized command ids within the shared WebApp type are ignored without logging.
            default:
                break;
        }
    }

    private void onAppSessionStarted(AppSessionStartedNotification notification) {
        XLog.debug(TAG, "onAppSessionStarted: "
                + "appId=" + notification.getAppId()
                + ", url=" + notification.getUrl());
        // The whole notification becomes the action payload, so subscribers read appId and url
        // from it directly.
        EventBus.getInstance().post(new SharedWebappAction("action_shared_webapp_session_started", notification));
    }

    private void onAppSessionStopped(AppSessionStoppedNotification notification) {
        XLog.debug(TAG, "onAppSessionStopped: "
                + "appId=" + notification.getAppId()
                + ", sessionId=" + notification.getSessionId());
        EventBus.getInstance().post(new SharedWebappAction("action_shared_webapp_session_stopped", notification));
    }

    /**
     * Handle WebAppListResponse.
     */
    private void onAppListResponse(WebAppListResponse response) {
        // getApps may be null, and the log counts that case as 0 apps instead of dereferencing it.
        XLog.debug(TAG, "onQueryAppListResponse: resultType=" + response.getResultType()
                + ", apps count=" + (response.getApps() != null ? response.getApps().size() : 0));

        // A resultType of 1 means success; any other value posts the error action with the same
        // response, so subscribers can still read the failing code.
        if (response.getResultType() == 1) {
            // Query succeeded
            EventBus.getInstance().post(new SharedWebappAction("action_shared_webapp_app_list_received", response));
        } else {
            XLog.error(TAG, "Query app list failed: resultType=" + response.getResultType());
            EventBus.getInstance().post(new SharedWebappAction("action_shared_webapp_app_list_error", response));
        }
    }

    /**
     * Handle StartAppMonitorResponse.
     */
    private void onStartMonitorResponse(StartAppMonitorResponse response) {
        XLog.debug(TAG, "onStartAppMonitorResponse: resultType=" + response.getResultType());

        // The same rule applies here: only resultType 1 counts as started, and every other value
        // posts the failure action with the response attached.
        if (response.getResultType() == 1) {
            // Start monitor succeeded
            EventBus.getInstance().post(new SharedWebappAction("action_shared_webapp_monitor_started", response));
        } else {
            XLog.error(TAG, "Start app monitor failed: resultType=" + response.getResultType());
            EventBus.getInstance().post(new SharedWebappAction("action_shared_webapp_monitor_start_failed", response));
        }
    }

    /**
     * Handle StopAppMonitorResponse.
     */
    private void onStopMonitorResponse(StopAppMonitorResponse response) {
        XLog.debug(TAG, "onStopAppMonitorResponse: resultType=" + response.getResultType());
        // No result check is made here, so a stop response posts monitor_stopped whatever its
        // resultType is.
        EventBus.getInstance().post(new SharedWebappAction("action_shared_webapp_monitor_stopped", response));
    }

    /**
     * Report WebApp status change.
     *
     * @param sessionId The session ID
     * @param appId     The app ID
     * @param status    The status
     */
    public static void reportWebAppStatusChange(String sessionId, String appId, int status) {
        // A null or empty session id stops the report before anything is built or sent; appId is
        // not checked, so a null appId is passed through into the notification.
        if (sessionId == null || sessionId.isEmpty()) {
            XLog.warn(TAG, "reportClientWebAppStatusChange: sessionId is empty");
            return;
        }

        ClientWebAppStatusChange notification = new ClientWebAppStatusChange();
        notification.setSessionId(sessionId);
        notification.setAppId(appId);
        notification.setStatus(status);

        // Send via NetService
        if (app.AppContext.getNetService() != null
                && app.AppContext.getNetService().getCommandConnector() != null) {
            // This line is reached only when both the net service and its command connector exist.
            // The command type and id are narrowed to byte, so their values must lie within
            // -128..127 or they wrap.
            MessageSender.send(
                    (byte) ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP,
                    (byte) ProtocolConstant.SharedWebApp.COMMAND_ID_C2R_CLIENT_WEBAPP_STATUS_CHANGE,
                    notification);
            XLog.debug(TAG, "ClientWebAppStatusChange sent: sessionId=" + sessionId
                    + ", appId=" + appId + ", status=" + status);
        } else {
            // The failure is only logged; nothing is retried, and the caller gets no return value
            // or exception to detect it.
            XLog.error(TAG, "Failed to send ClientWebAppStatusChange: NetService or CommandConnector is null");
        }
    }

    /**
     * Query the WebApp list.
     *
     * @param supportedPlatforms The supported platforms (not used)
     */
    public static void queryAppList(String[] supportedPlatforms) {
        // The request is sent exactly as constructed; nothing from supportedPlatforms is copied
        // into it.
        QueryWebAppListRequest request = new QueryWebAppListRequest();

        // Send via NetService
        if (app.AppContext.getNetService() != null
                && app.AppContext.getNetService().getCommandConnector() != null) {
            // The answer comes back asynchronously through registerObserver and onAppListResponse,
            // not from this call.
            MessageSender.send(
                    (byte) ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP,
                    (byte) ProtocolConstant.SharedWebApp.COMMAND_ID_C2R_QUERY_APP_LIST,
                    request);
            XLog.debug(TAG, "QueryWebAppListRequest sent");
        } else {
            XLog.error(TAG, "Failed to send QueryWebAppListRequest: NetService or CommandConnector is null");
        }
    }

    /**
     * Start app monitor.
     */
    public static void startAppMonitor() {
        // The request carries no fields set here; the server's answer later reaches
        // onStartMonitorResponse.
        StartAppMonitorRequest request = new StartAppMonitorRequest();

        // Send via NetService
        if (app.AppContext.getNetService() != null
                && app.AppContext.getNetService().getCommandConnector() != null) {
            MessageSender.send(
                    (byte) ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP,
                    (byte) ProtocolConstant.SharedWebApp.COMMAND_ID_C2R_START_APP_MONITOR,
                    request);
            XLog.debug(TAG, "StartAppMonitorRequest sent");
        } else {
            XLog.error(TAG, "Failed to send StartAppMonitorRequest: NetService or CommandConnector is null");
        }
    }

    /**
     * Stop app monitor.
     */
    public static void stopAppMonitor() {
        // The request is sent as constructed, and its answer arrives later through
        // onStopMonitorResponse.
        StopAppMonitorRequest request = new StopAppMonitorRequest();

        // Send via NetService
        if (app.AppContext.getNetService() != null
                && app.AppContext.getNetService().getCommandConnector() != null) {
            MessageSender.send(
                    (byte) ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP,
                    (byte) ProtocolConstant.SharedWebApp.COMMAND_ID_C2R_STOP_APP_MONITOR,
                    request);
            XLog.debug(TAG, "StopAppMonitorRequest sent");
        } else {
            XLog.error(TAG, "Failed to send StopAppMonitorRequest: NetService or CommandConnector is null");
        }
    }

    @Override
    public void registerObserver() {
        // The subscription listens for the generic receive action only; the specific actions this
        // class posts are not fed back into handleMessage.
        String[] actions = new String[]{
                "action_shared_webapp_receive"};
        io.reactivex.disposables.Disposable disposable = createDefaultObservable(SharedWebappAction.class, actions)
                .subscribe(new Consumer<SharedWebappAction>() {
                    @Override
                    public void accept(SharedWebappAction action) throws Exception {
                        // Actions that carry a null message are skipped before dispatch.
                        if ("action_shared_webapp_receive".equals(action.getAction())) {
                            // Handle the message
                            if (action.getMessage() != null) {
                                handleMessage(action.getMessage());
                            }
                        }
                    }
                });
        // Adding the subscription to the composite disposable ties its lifetime to the component;
        // disposing the composite stops further handleMessage calls.
        mCompositeDisposable.add(disposable);
    }
}

/*
 * Keeps the list of remote device requests and a per-device set of sessions holding pending
 * functions, and turns protocol messages into updates and event-bus actions. onGrantedRequest
 * rebuilds the request list from a granted message. onReportRequest either updates the matching
 * device, announces error states and resyncs sessions, or removes the device and posts disconnect
 * events; both branches end in sendCheckRequest. Sessions drive the new-request prompt, since
 * notifyRequest counts their functions to choose between a named prompt and a count prompt. The
 * remaining methods map numeric function types and states to hint texts and granted responses.
 */
package com.renvivex.swstclient.module.device.manager;

import android.content.Context;
import android.os.SystemClock;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.easiair.protocol.connect.GrantedRequest;
import com.renvivex.easiair.protocol.connect.ReportRequest;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.api.device.IDeviceManager;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.action.DeviceAction;
import com.renvivex.swstclient.module.base.component.action.NotificationAction;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.device.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.AppContext;
import entity.Device;
import model.DeviceInfo;
import model.RequestInfo;
import model.Session;

@Route(path = "/device/deviceManager")
public class DeviceManager implements IDeviceManager {

    /**
     * One Session per device identity, holding the functions that device reported in state 1;
     * getSessionTotal sums their counts.
     */
    private List<Session> sessions;
    /**
     * Request limit, 6 until setMaxCount replaces it; it is formatted into the over-limit tip.
     */
    private int maxCount = 6;
    /**
     * Known device requests; onGrantedRequest replaces the whole list and onReportRequest adds,
     * edits or removes single entries by identity.
     */
    private List<Device> requests;
    /**
     * Set only through setCurrentCount; isOverLimit compares it with maxCount.
     */
    private int currentCount = 0;

    private final static Comparator<Device> DEFAULT_COMPARATOR = new RequestComparator();

    /**
     * Copy-on-write lists hand every iterator a snapshot, so the for-each loops here never throw
     * on concurrent changes.
     */
    public DeviceManager() {
        this.sessions = new CopyOnWriteArrayList<>();
        this.requests = new CopyOnWriteArrayList<>();
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean isSessionEmpty() {
        return sessions == null || sessions.isEmpty();
    }

    /**
     * True when any request of type 9 carries a function in state 3; requests with null or empty
     * function lists are skipped.
     */
    private boolean hasChromecastRequest() {
        if (requests == null || requests.isEmpty()) {
            return false;
        }

        for (Device request : requests) {
            if (request.getType() == 9) {
                List<Function> functions = request.getFunctions();
                if (functions == null || functions.isEmpty()) {
                    continue;
                }
                for (Function function : functions) {
                    if (function.getState() == 3) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public String getRequestTips(Device device) {
        // Tips are only for type 9 devices and only while some request is tracked, and the state-3
        // tip wins over the limit tip. Example: with no type-9 request in state 3, currentCount 6
        // and maxCount 6 give the over-limit text formatted with 6, while currentCount 5 gives
        // null.
        if (device == null || requests == null
                || requests.isEmpty()
                || device.getType() != 9) {
            return null;
        }

        if (hasChromecastRequest()) {
            return AppContext.getAppManager().getContext().getString(R.string.request_chromecast_tips);
        } else if (isOverLimit()) {
            return AppContext.getAppManager().getContext().getString(R.string.request_over_limit, maxCount);
        }

        return null;
    }

    @Override
    public boolean containsRequest(Device checkDevice, boolean exchange) {
        // Linear scan by isSameRequest; exchange only matters when both devices carry two or more
        // functions, where it chooses pickPrimaryFunction over getMainFunction.
        for (int i = 0; i < requests.size(); i++) {
            if (isSameRequest(requests.get(i), checkDevice, exchange)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void clear() {
        requests.clear();
        sessions.clear();
    }

    @Override
    public boolean onGrantedRequest(Message message) {
        // The list is emptied before the grant flag is read, so a refused grant leaves no requests
        // and returns false.
        requests.clear();
        boolean isConnected = false;

        GrantedRequest grantedRequest = (GrantedRequest) message;
        if (grantedRequest.isGranted()) {
            BaseGranted[] responseDevices = grantedRequest.getDevices();

            long lastUpdateTime = 0;
            // Walks the devices from last to first while update times count up from 0, so the
            // first device gets the largest value. With three devices, index 2 gets 0, index 1
            // gets 1 and index 0 gets 2. All start in state 3, so the comparator's descending
            // update time sorts them back into message order when priority ties. These small
            // numbers replace the elapsedRealtime stamp that createRequest sets.
            for (int i = responseDevices.length - 1; i >= 0; i--) {
                addRequestWithTime(createRequest(responseDevices[i]), responseDevices[i], lastUpdateTime);
                lastUpdateTime++;
            }
            isConnected = true;
        }

        return isConnected;
    }

    @Override
    public void onReportRequest(Message message) {
        // The cast requires a ReportRequest; any other Message type throws ClassCastException.
        ReportRequest reportRequest = (ReportRequest) message;

        if (reportRequest.isConnected()) {
            // The stored device is refreshed first, then error states are announced, then sessions
            // are resynced and the prompt is sent from the new session total.
            updateRequest(reportRequest);
            notifyFunctionStates(reportRequest);
            updateDevice(reportRequest);
        } else {
            // The device is looked up before removal so it can ride on the disconnect action; when
            // no stored request matches, the session is still dropped but no events are posted.
            Device disconnectedRequest = findRequest(reportRequest);
            removeRequest(reportRequest.getIdentity());
            removeSession(reportRequest.getIdentity());
            if (disconnectedRequest != null) {
                Action disconnectAction = new ConnectServerAction<Device>("ConnectServerLogic.action_client_disconnect");
                disconnectAction.setObj(disconnectedRequest);
                EventBus.getInstance().post(disconnectAction);

                Action clearNotificationAction = new NotificationAction("NotificationLogic.action_clear_notification_with_identity");
                clearNotificationAction.setArg2(disconnectedRequest.getIdentity());
                EventBus.getInstance().post(clearNotificationAction);
            }
        }

        // Runs on both branches; it posts only when no session function is left.
        sendCheckRequest();
    }

    @Override
    public Function getMainFunction(List<Function> functions) {
        Function function;
        if (functions.size() == 0) {
            function = new Function();
        } else if (functions.size() == 1) {
            function = functions.get(0);
        } else {
            Function function1 = functions.get(0);
            Function function2 = functions.get(1);
            if (function1.getType() == 8) {
                function = function2;
            } else {
                function = function1;
            }
        }

        return function;
    }

    @Override
    public List<Device> getSortedRequests() {
        // Sorts a copy, so the shared list keeps its insertion order.
        List<Device> sortedRequests = new ArrayList<>(requests);
        Collections.sort(sortedRequests, DEFAULT_COMPARATOR);

        return sortedRequests;
    }

    @Override
    public int getMaxCount() {
        return maxCount;
    }

    @Override
    public String getActiveDeviceName() {
        // Returns the name of the first request, in list order, whose main function is of type 4
        // or 3 and in state 3; null when there is none.
        for (int i = 0; i < requests.size(); i++) {
            Device device = requests.get(i);
            if (isMirrorOrControl(device) && getMainFunction(device.getFunctions()).getState() == 3) {
                return requests.get(i).getName();
            }
        }
        return null;
    }

    @Override
    public void setMaxCount(int maxDeviceCount) {
        maxCount = maxDeviceCount;
    }

    @Override
    public BaseGranted createGrantedResponse(Device device, int granted, boolean exchange) {
        // Only identity, name, type and protocol version are copied; the response always holds
        // exactly one function.
        BaseGranted response = new BaseGranted();
        response.setIdentity(device.getIdentity());
        response.setName(device.getName());
        response.setType(device.getType());
        response.setProtoVersion(device.getProtoVersion());

        Function function;
        // With two or more functions, exchange selects pickPrimaryFunction; otherwise
        // getMainFunction decides. A device with no functions is answered from a fresh Function.
        if (!device.getFunctions().isEmpty()) {
            if (exchange && device.getFunctions().size() > 1) {
                function = pickPrimaryFunction(device.getFunctions());
            } else {
                function = getMainFunction(device.getFunctions());
            }
        } else {
            function = new Function();
        }

        Function[] newFunctions = {new Function()};
        newFunctions[0].setState(getGrantedState(function.getState(), granted));
        // State 16 comes from source states 0, 4 or 6, and its type is set by device type: 2 or 7
        // gives 5, 8 gives 10, anything else gives 6. Example: device type 8 with function state 4
        // yields state 16 and type 10. Any other granted state keeps the source function's type.
        if (newFunctions[0].getState() == 16) {
            if (isMirrorType(response)) {
                newFunctions[0].setType(5);
            } else if (isDesktopType(response)) {
                newFunctions[0].setType(10);
            } else {
                newFunctions[0].setType(6);
            }
        } else {
            newFunctions[0].setType(function.getType());
        }
        response.setFunctions(newFunctions);

        return response;
    }

    @Override
    public int getGrantedState(int state, int granted) {
        // States not listed below map to 0, and granted only matters for state 1. Example: state 1
        // with granted 0 gives 17, with granted 1 gives 18; state 3 gives 19 whatever granted is.
        int newState = 0;

        switch (state) {
            case 1:
                if (granted == 0) {
                    newState = 17;
                } else {
                    newState = 18;
                }
                break;

            case 3:
                newState = 19;
                break;

            case 0:
            case 4:
            case 6:
                newState = 16;
                break;
        }

        return newState;
    }

    private String getCameraHint(int functionState) {
        // Like the other hint helpers, this returns an empty string for states it does not list,
        // here anything but 1 and 3.
        String cameraHint = "";

        switch (functionState) {
            case 1:
                cameraHint = AppContext.getAppManager().getContext().getString(R.string.request_camera);
                break;

            case 3:
                cameraHint = AppContext.getAppManager().getContext().getString(R.string.content_cameraing);
                break;
        }

        return cameraHint;
    }

    private String getMediaHint(int functionState) {
        String mediaHint = "";

        switch (functionState) {
            case 1:
                mediaHint = AppContext.getAppManager().getContext().getString(R.string.request_media);
                break;

            case 3:
                mediaHint = AppContext.getAppManager().getContext().getString(R.string.content_mediaing);
                break;
        }

        return mediaHint;
    }

    private String getScreenHint(int functionState) {
        String screenHint = "";

        // Unlike the other helpers, this one also has text for state 2.
        switch (functionState) {
            case 1:
                screenHint = AppContext.getAppManager().getContext().getString(R.string.request_mirroring_to_server);
                break;

            case 2:
                screenHint = AppContext.getAppManager().getContext().getString(R.string.request_screen_waiting);
                break;

            case 3:
                screenHint = AppContext.getAppManager().getContext().getString(R.string.content_screening);
                break;
        }

        return screenHint;
    }

    private String getFileShareHint(int functionState, int commandId) {
        String sharingHint = "";

        XLog.info("DeviceManager", "getWildlyFileShareHint---state: " + functionState + ", commandId: " + commandId);
        // In state 1 the text depends on the command: the share-text command picks the link text,
        // and every other command picks the file text.
        switch (functionState) {
            case 1:
                if (commandId == ProtocolConstant.WildlyFileShare.COMMAND_ID_C2R_SHARE_TEXT) {
                    sharingHint = AppContext.getAppManager().getContext().getString(R.string.request_share_link);
                } else {
                    sharingHint = AppContext.getAppManager().getContext().getString(R.string.request_share_file);
                }
                break;

            case 3:
                sharingHint = AppContext.getAppManager().getContext().getString(R.string.content_file_sharing);
                break;
        }

        return sharingHint;
    }

    private String getFileHint(int functionState) {
        String fileHint = "";

        switch (functionState) {
            case 1:
                fileHint = AppContext.getAppManager().getContext().getString(R.string.request_file);
                break;

            case 3:
                fileHint = AppContext.getAppManager().getContext().getString(R.string.content_filing);
                break;
        }

        return fileHint;
    }

    private String getPhotoHint(int functionState) {
        String photoHint = "";

        switch (functionState) {
            case 1:
                photoHint = AppContext.getAppManager().getContext().getString(R.string.request_photo);
                break;

            case 3:
                photoHint = AppContext.getAppManager().getContext().getString(R.string.content_photoing);
                break;
        }

        return photoHint;
    }

    private String getBroadcastHint() {
        return AppContext.getAppManager().getContext().getString(R.string.content_broadcasting);
    }

    private String getMirrorHint(int functionState, int type) {
        String mirroringHint = "";

        XLog.info("DEBUG", "getMirrorHit---deviceType: " + type);
        // Device type 13 swaps in its own texts for states 1 and 3; other states give an empty
        // string.
        switch (functionState) {
            case 1:
                if (type == 13) {
                    mirroringHint = AppContext.getAppManager().getContext().getString(R.string.request_copy_screen);
                } else {
                    mirroringHint = AppContext.getAppManager().getContext().getString(R.string.request_mirroring_to_client);
                }
                break;

            case 3:
                if (type == 13) {
                    mirroringHint = AppContext.getAppManager().getContext().getString(R.string.request_state_screen_copying);
                } else {
                    mirroringHint = AppContext.getAppManager().getContext().getString(R.string.content_mirroring);
                }
                break;
        }

        return mirroringHint;
    }

    @Override
    public String getFunctionHint(int functionType, int functionState, int type, int command) {
        String functionHint = "";

        // Dispatches on function type. Type 3 gets its own text only in state 1 and otherwise
        // shares the mirror texts with type 4. Types 5, 6, 10 and 12 to 16 share the screen texts,
        // and unlisted types give an empty string. Example: type 20, state 1 and the share-text
        // command give the link text.
        switch (functionType) {
            case 3:
                if (functionState == 1) {
                    functionHint = AppContext.getAppManager().getContext().getString(R.string.request_screen_control);
                } else {
                    functionHint = getMirrorHint(functionState, type);
                }
                break;

            case 4:
                functionHint = getMirrorHint(functionState, type);
                break;

            case 5:
            case 6:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                functionHint = getScreenHint(functionState);
                break;

            case 7:
                functionHint = getCameraHint(functionState);
                break;

            case 8:
                functionHint = getMediaHint(functionState);
                break;

            case 9:
                functionHint = getPhotoHint(functionState);
                break;

            case 11:
                functionHint = getFileHint(functionState);
                break;

            case 20:
                functionHint = getFileShareHint(functionState, command);
                break;
        }

        return functionHint;
    }

    @Override
    public boolean isMirrorOrControl(Device device) {
        // True when the main function chosen by getMainFunction is of type 4 or 3.
        Function function = getMainFunction(device.getFunctions());

        return (4 == function.getType()
                || 3 == function.getType()
                || 3 == function.getType());
    }

    /**
     * 按 getState() 升序，其次 getPriority() 降序，最后 getUpdateTime() 降序排列
     */
    private static class RequestComparator implements Comparator<Device> {
        /**
         * Example: two devices both in state 3 with equal priority and update times 5 and 2 sort
         * as 5 then 2, newest first.
         */
        @Override
        public int compare(Device o1, Device o2) {
            int result = o1.getState() - o2.getState();
            if (result != 0) {
                return result;
            }

            result = o1.getPriority() - o2.getPriority();
            if (result != 0) {
                return -result;
            }

            return Long.compare(o2.getUpdateTime(), o1.getUpdateTime());
        }
    }

    private boolean isOverLimit() {
        // True only when the counts are equal, for example 6 of 6.
        return currentCount == maxCount;
    }

    private Device createRequest(BaseGranted newRequest) {
        // Only the device fields are copied; functions are attached later by addRequest.
        // elapsedRealtime is a monotonic clock counted from boot, so stamps compare correctly
        // across wall-clock changes.
        DeviceInfo device = new DeviceInfo();
        device.setIdentity(newRequest.getIdentity());
        device.setName(newRequest.getName());
        device.setType(newRequest.getType());
        device.setProtoVersion(newRequest.getProtoVersion());
        device.setDeviceVersion(newRequest.getDeviceVersion());
        device.setSupportKeyboard(newRequest.isSupportKeyboard());
        device.setUpdateTime(SystemClock.elapsedRealtime());
        device.setState(3);

        return device;
    }

    private Device findRequest(ReportRequest request) {
        // Returns the first stored device with the report's identity, or null; stored identities
        // must be non-null.
        for (int i = 0; i < requests.size(); i++) {
            Device device = requests.get(i);
            if (device.getIdentity().equals(request.getIdentity())) {
                return device;
            }
        }

        return null;
    }

    private void removeRequest(String identity) {
        // Removes the first match only, and removal is by object, not by index.
        for (int i = 0; i < requests.size(); i++) {
            Device requestedDevice = requests.get(i);
            if (identity.equals(requestedDevice.getIdentity())) {
                requests.remove(requestedDevice);
                break;
            }
        }
    }

    private void disconnectFunction(Device device, Function function) {
        // Functions of type 4 or 3 also clear the controlling flag and post a remote-desktop
        // disconnect carrying the device.
        device.removeFunction(function);

        if (4 == function.getType()
                || 3 == function.getType()) {
            Action remoteDisconnectAction =
                    new ConnectServerAction<Device>("ConnectServerLogic.action_client_remote_desktop_disconnect");
            remoteDisconnectAction.setObj(device);
            device.setControlling(false);

            EventBus.getInstance().post(remoteDisconnectAction);
        }
    }

    private void updateFunctionState(Device device,
                                     Function requestFunction,
                                     Function anotherRequest,
                                     Function messageFunction) {
        // isStateUpgrade runs before the new state is written, so it compares the stored old state
        // with the other function. Example: with stored [A state 1, B state 3] and message A state
        // 3, old rank 0 < 2 refreshes the time. A then becomes state 3, is not finished, and rank
        // 2 <= 2 lets updateFunction run. A message state of 0, 4, 6 or 7 removes A instead.
        if (isStateUpgrade(requestFunction, anotherRequest)) {
            device.setUpdateTime(SystemClock.elapsedRealtime());
        }
        requestFunction.setState(messageFunction.getState());
        if (isFinishedFunction(requestFunction)) {
            disconnectFunction(device, requestFunction);
        } else {
            if (isStateNotWorse(requestFunction, anotherRequest)) {
                device.updateFunction(requestFunction);
            }
        }
    }

    private void updateRequest(ReportRequest request) {
        // An unknown identity becomes a new request with every reported function, finished ones
        // included; a known one with a null function array only has its basic fields refreshed.
        Device requestDevice = findRequest(request);
        if (requestDevice != null) {
            if (request.getFunctions() == null) {
                fillRequest(requestDevice, request);
            } else {
                // Controllable and controlling are both set from the incoming array before the
                // stored function states are touched.
                requestDevice.setControllable(hasControlFunction(request.getFunctions()));
                List<Function> requestFunctions = requestDevice.getFunctions();
                updateControllingStateFromArray(requestDevice, request.getFunctions());

                // Empty stored list: unfinished incoming functions are added, and any incoming
                // function not in state 5 or 8, even a finished one, refreshes the update time.
                if (requestFunctions.isEmpty()) {
                    for (Function function : request.getFunctions()) {
                        if (!isFinishedFunction(function)) {
                            requestDevice.addFunction(function);
                        }
                        if (isActiveFunction(function)) {
                            requestDevice.setUpdateTime(SystemClock.elapsedRealtime());
                        }
                    }
                } else {
                    // One stored function: an incoming one of the same type overwrites its state,
                    // with 4 turned into 1 so it stays pending instead of being disconnected. One
                    // of another type is added unless finished, and it always refreshes the time.
                    if (requestFunctions.size() == 1) {
                        Function currentFunction = requestFunctions.get(0);
                        Function[] requestedFunctions = request.getFunctions();

                        for (Function receivedFunction : requestedFunctions) {
                            if (receivedFunction.getType() == currentFunction.getType()) {
                                if (4 == receivedFunction.getState()) {
                                    currentFunction.setState(1);
                                } else {
                                    currentFunction.setState(receivedFunction.getState());
                                }
                                requestDevice.updateFunction(currentFunction);

                                if (isActiveFunction(currentFunction)) {
                                    requestDevice.setUpdateTime(SystemClock.elapsedRealtime());
                                }

                                if (isFinishedFunction(currentFunction)) {
                                    disconnectFunction(requestDevice, currentFunction);
                                }
                            } else {
                                if (!isFinishedFunction(receivedFunction)) {
                                    requestDevice.addFunction(receivedFunction);
                                }
                                requestDevice.setUpdateTime(SystemClock.elapsedRealtime());
                            }
                        }
                    } else {
                        // Two or more stored functions: only the first incoming function is used,
                        // and it updates whichever of the first two stored ones shares its type;
                        // with no match nothing changes.
                        Function messageFunction = request.getFunctions()[0];
                        Function firstRequest = requestFunctions.get(0);
                        Function secondRequest = requestFunctions.get(1);

                        if (messageFunction.getType() == firstRequest.getType()) {
                            updateFunctionState(requestDevice, firstRequest, secondRequest, messageFunction);
                        } else {
                            if (messageFunction.getType() == secondRequest.getType()) {
                                updateFunctionState(requestDevice, secondRequest, firstRequest, messageFunction);
                            }
                        }
                    }
                }
            }
        } else {
            addRequest(createRequest(request), request);
        }
    }

    private void addRequest(Device newDevice, BaseGranted newRequest) {
        // Every function is added regardless of state, and the controlling flag follows the last
        // type-3 function seen.
        if (hasFunctions(newRequest)) {
            for (Function newFunction : newRequest.getFunctions()) {
                newDevice.addFunction(newFunction);
                updateControllingState(newDevice, newFunction);
            }
        }

        requests.add(newDevice);
    }

    private void addRequestWithTime(Device newDevice, BaseGranted newRequest, long updateTime) {
        // The supplied time overwrites the elapsedRealtime stamp from createRequest.
        newDevice.setControllable(hasControlFunction(newRequest.getFunctions()));
        newDevice.setUpdateTime(updateTime);
        addRequest(newDevice, newRequest);
    }

    private void fillRequest(Device requestDevice, ReportRequest request) {
        // Used when a known device reports no function array: the state goes back to 3 and the
        // time is refreshed, while its functions stay as they were.
        requestDevice.setIdentity(request.getIdentity());
        requestDevice.setName(request.getName());
        requestDevice.setType(request.getType());
        requestDevice.setProtoVersion(request.getProtoVersion());
        requestDevice.setDeviceVersion(request.getDeviceVersion());
        requestDevice.setUpdateTime(SystemClock.elapsedRealtime());
        requestDevice.setState(3);
    }

    private void sendCheckRequest() {
        // The check action carries true only here, when no session function is pending;
        // notifyRequest posts the same action with false right after a prompt.
        if (getSessionTotal() == 0) {
            Action prepareRequestAction = new DeviceAction<Boolean>("DeviceLogic.action_check_request");
            prepareRequestAction.setObj(true);
            EventBus.getInstance().post(prepareRequestAction);
        }
    }

    private boolean hasControlFunction(Function[] functions) {
        if (functions == null) {
            return false;
        }
        // Returns true on the first function of type 3; a null array gives false.
        for (Function function : functions) {
            if (function.getType() == 3) {
                return true;
            }
        }

        return false;
    }

    private void addSessionFunction(String deviceIdentity, Function function) {
        // Appends to the session with the same identity and returns, so each identity gets at most
        // one session created here.
        for (int i = 0; i < sessions.size(); i++) {
            Session session = sessions.get(i);
            if (deviceIdentity.equals(session.getIdentity())) {
                session.addFunction(function);
                return;
            }
        }

        // 该设备和当前服务端无session，添加新session
        Session session = new Session();
        session.setIdentity(deviceIdentity);
        session.addFunction(function);
        sessions.add(session);
    }

    private void addSessions(BaseGranted grantedRequest) {
        String grantedIdentity = grantedRequest.getIdentity();
        if (hasFunctions(grantedRequest)) {
            for (Function newFunction : grantedRequest.getFunctions()) {
                // Only functions in state 1 enter sessions.
                if (isPendingFunction(newFunction)) {
                    addSessionFunction(grantedIdentity, newFunction);
                }
            }
        }
    }

    private String getControlHint(int state) {
        String hint = "";

        // Texts exist only for states 1 and 3; others give an empty string.
        switch (state) {
            case 1:
                hint = AppContext.getAppManager().getContext().getString(R.string.request_control_screen);
                break;

            case 3:
                hint = AppContext.getAppManager().getContext().getString(R.string.content_controling);
                break;
        }

        return hint;
    }

    private void notifyAbnormalText(String content) {
        // Both abnormal helpers post the same action name with the text in arg2; this one takes
        // ready text, and the next resolves a string resource first.
        Action abnormalAction = new DeviceAction<String>("DeviceLogic.action_state_abnormal");
        abnormalAction.setArg2(content);
        EventBus.getInstance().post(abnormalAction);
    }

    private void notifyAbnormalResId(int abnormalContent) {
        Action abnormalAction = new DeviceAction<String>("DeviceLogic.action_state_abnormal");
        abnormalAction.setArg2(AppContext.getAppManager().getContext().getString(abnormalContent));
        EventBus.getInstance().post(abnormalAction);
    }

    private void notifyFunctionStates(BaseGranted grantedRequest) {
        if (hasFunctions(grantedRequest)) {
            for (Function newFunction : grantedRequest.getFunctions()) {
                int state = newFunction.getState();

                // Posts one event per function for states 6, 4 and 8, two for state 7 (the content
                // alone, then title and content joined by a full-width comma), and none for other
                // states. The state-4 text takes its limit from the device manager that AppContext
                // returns.
                switch (state) {
                    case 6:
                        notifyAbnormalResId(R.string.remote_refused_content);
                        break;
                    case 7:
                        int cancelHint = R.string.client_canceled_content;
                        notifyAbnormalResId(cancelHint);
                        String title = AppContext.getAppManager().getContext().getString(R.string.client_canceled_title)
                                + "，" + AppContext.getAppManager().getContext().getString(cancelHint);
                        notifyAbnormalText(title);
                        break;
                    case 4:
                        notifyAbnormalText(AppContext.getAppManager().getContext().getString(R.string.max_support_screen_title,
                                AppContext.getDeviceManager().getMaxCount()));
                        break;
                    case 8:
                        notifyAbnormalResId(R.string.system_not_support_content);
                        break;
                }
            }
        }
    }

    private void notifyRequest(BaseGranted grantedRequest) {
        XLog.info("DeviceManager", "notifyRequest---granted: " + grantedRequest);
        if (hasFunctions(grantedRequest)) {
            // Only the first reported function decides what happens.
            Function function = grantedRequest.getFunctions()[0];
            if (isPendingFunction(function)) {
                int total = getSessionTotal();
                RequestInfo requestInfo;
                // The total is read after updateDevice resynced sessions, so it includes this
                // device. Example: two pending functions across sessions give RequestInfo(2) and
                // the count prompt, while one gives the named prompt built from this function.
                if (total > 1) {
                    requestInfo = new RequestInfo(total);
                } else {
                    requestInfo = new RequestInfo(grantedRequest.getName(),
                            function.getType(), function.getState(), grantedRequest.getType(),
                            function.getCommandId());
                }

                // DeviceRequestLogic turns this action into the foreground response or a
                // notification.
                Action action = new DeviceAction<>("DeviceLogic.action_new_request", requestInfo);
                action.setArg2(grantedRequest.getIdentity());
                EventBus.getInstance().post(action);

                Action willRequestAction = new DeviceAction<>("DeviceLogic.action_check_request");
                willRequestAction.setObj(false);
                EventBus.getInstance().post(willRequestAction);
            } else if (isFinishedFunction(function) || function.getState() == 3) {
                // Finished or state-3 functions trigger both alert calls, with 1 for the
                // foreground and 2 for the background.
                DeviceUtils.alertForeground(1);
                DeviceUtils.alertBackground(2);
            }
        }
    }

    private void updateControllingState(Device device, Function function) {
        // Only type-3 functions change the flag, which is set true exactly when that function is
        // in state 3.
        if (function.getType() == 3) {
            device.setControlling(function.getState() == 3);
        }
    }

    private void updateControllingStateFromArray(Device device, Function[] functions) {
        for (Function newFunction : functions) {
            // Only the first type-3 function in the array decides.
            if (newFunction.getType() == 3) {
                device.setControlling(newFunction.getState() == 3);
                break;
            }
        }
    }

    private void updateSessions(BaseGranted grantedRequest) {
        // Every reported function is taken out of the identity's session; a report with no
        // functions drops the whole session.
        if (hasFunctions(grantedRequest)) {
            for (Function newFunction : grantedRequest.getFunctions()) {
                removeSessionFunction(grantedRequest.getIdentity(), newFunction);
            }
        } else {
            removeSession(grantedRequest.getIdentity());
        }
    }

    private void updateDevice(BaseGranted grantedRequest) {
        // Order matters: stale session functions are removed before pending ones are re-added, so
        // notifyRequest counts the current set.
        updateSessions(grantedRequest);
        addSessions(grantedRequest);
        notifyRequest(grantedRequest);
    }

    private boolean isPendingFunction(Function function) {
        return function.getState() == 1;
    }

    private boolean isFinishedFunction(Function function) {
        // States 0, 4, 6 and 7 end a function and cause its removal.
        return function.getState() == 0
                || function.getState() == 4
                || function.getState() == 6
                || function.getState() == 7;
    }

    private boolean isActiveFunction(Function function) {
        // Every state except 5 and 8 counts as active and refreshes update times.
        return function.getState() != 5
                && function.getState() != 8;
    }

    private boolean isSpecialType(BaseGranted grantedRequest) {
        return grantedRequest.getType() == 15;
    }

    private boolean isDesktopType(BaseGranted grantedRequest) {
        return grantedRequest.getType() == 8;
    }

    private boolean isMirrorType(BaseGranted grantedRequest) {
        // Device types 2 and 7 get function type 5 in a state-16 granted response.
        return grantedRequest.getType() == 2
                || grantedRequest.getType() == 7;
    }

    private boolean isStateNotWorse(Function newFunction, Function previousFunction) {
        // Compares ranks from stateRank, where lower numbers come first: state 1 ranks 0, 2 ranks
        // 1, 3 and 9 rank 2, and all else ranks 3. Not worse means the rank is at most the
        // other's.
        return stateRank(newFunction.getState()) <= stateRank(previousFunction.getState());
    }

    private boolean isStateUpgrade(Function newFunction, Function previousFunction) {
        return stateRank(newFunction.getState()) < stateRank(previousFunction.getState());
    }

    private boolean isSameFunction(Function one, Function another) {
        return one.getType() == another.getType() && one.getState() == another.getState();
    }

    private boolean isSameRequest(Device oneRequest, Device otherRequest, boolean exchange) {
        // Identity and function count must match first. Then no functions counts as equal, one
        // function is compared directly, and with two or more only the function chosen by exchange
        // is compared.
        boolean isSame = oneRequest.getIdentity().equals(otherRequest.getIdentity())
                && oneRequest.getFunctions().size() == otherRequest.getFunctions().size();

        if (isSame) {
            int functionCount = oneRequest.getFunctions().size();
            switch (functionCount) {
                case 0:
                    // 两个Function列表都为空时，认为是相同的
                    break;

                case 1: {
                    isSame = isSameFunction(oneRequest.getFunctions().get(0),
                            otherRequest.getFunctions().get(0));
                }
                break;

                default:
                    Function firstFunction;
                    Function secondFunction;
                    if (exchange) {
                        firstFunction = pickPrimaryFunction(oneRequest.getFunctions());
                        secondFunction = pickPrimaryFunction(otherRequest.getFunctions());
                    } else {
                        firstFunction = getMainFunction(oneRequest.getFunctions());
                        secondFunction = getMainFunction(otherRequest.getFunctions());
                    }
                    isSame = isSameFunction(firstFunction, secondFunction);
                    break;
            }
        }

        return isSame;
    }

    private Function pickPrimaryFunction(List<Function> deviceFunctions) {
        // Callers reach this only with two or more functions, since it reads index 1 unchecked.
        Function first = deviceFunctions.get(0);
        Function second = deviceFunctions.get(1);

        // 第一个功能类型为8时取第一个，否则取第二个
        if (first.getType() != 8) {
            return second;
        }

        return first;
    }

    private void removeSessionFunction(String deviceIdentity, Function grantedFunction) {
        for (int i = 0; i < sessions.size(); i++) {
            // Functions reported in state 4 never leave a session, and a session emptied by a
            // removal is dropped.
            if (grantedFunction.getState() != 4) {
                Session session = sessions.get(i);
                if (deviceIdentity.equals(session.getIdentity())) {
                    session.removeFunction(grantedFunction);

                    if (session.getFunctionCount() == 0) {
                        sessions.remove(i);
                    }
                }
            }
        }
    }

    private void removeSession(String identity) {
        // Removes the first session with this identity only.
        for (int i = 0; i < sessions.size(); i++) {
            Session session = sessions.get(i);
            if (identity.equals(session.getIdentity())) {
                sessions.remove(i);
                break;
            }
        }
    }

    private int getSessionTotal() {
        // Sums function counts over all sessions; 0 means nothing is pending.
        int count = 0;
        for (int i = 0; i < sessions.size(); i++) {
            count += sessions.get(i).getFunctionCount();
        }

        return count;
    }

    private boolean hasFunctions(BaseGranted request) {
        return request.getFunctions() != null && request.getFunctions().length > 0;
    }

    public static int stateRank(int functionState) {
        // Example: state 9 ranks 2 like state 3, and an unlisted state such as 5 ranks 3.
        int rank = 0;
        switch (functionState) {
            case 1:
                rank = 0;
                break;
            case 2:
                rank = 1;
                break;
            case 3:
            case 9:
                rank = 2;
                break;
            default:
                rank = 3;
                break;
        }
        return rank;
    }

    @Override
    public int getCurrentCount() {
        return currentCount;
    }

    @Override
    public void setCurrentCount(int count) {
        currentCount = count;
    }
}

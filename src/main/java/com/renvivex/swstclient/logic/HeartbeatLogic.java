/*
 * Subscribes to two heartbeat actions. One registers the callback; the other carries a value that
 * is wrapped in a TrafficInfo and passed to that callback. The callback is the component's only
 * state, so registration must come before any report can be delivered.
 */
package com.renvivex.swstclient.logic;

import com.cvte.libcongestioncontroller.NetworkChangeCallback;
import com.cvte.libcongestioncontroller.model.TrafficInfo;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.BaseComponent;
import com.renvivex.swstclient.module.base.component.action.HeartbeatAction;

/**
 * The network monitor: each heartbeat round trip of the command connection becomes a traffic
 * report for the registered callback.
 */
public class HeartbeatLogic extends BaseComponent {

    private static final String TAG = "HeartbeatLogic";

    private NetworkChangeCallback networkMonitor;

    @Override
    public void registerObserver() {
        mCompositeDisposable.add(createDefaultObservable(HeartbeatAction.class, new String[]{
                HeartbeatAction.ACTION_REGISTER_NETWORK_MONITOR, HeartbeatAction.ACTION_HEARTBEAT_RESPONSE})
                .subscribe(this::onHeartbeatAction,
                        throwable -> XLog.errorWithThrowable(TAG, "heartbeat action failed", throwable)));
    }

    private void onHeartbeatAction(HeartbeatAction action) {
        if (HeartbeatAction.ACTION_REGISTER_NETWORK_MONITOR.equals(action.getAction())) {
            // A later registration replaces the earlier callback, so only one callback is ever
            // told.
            networkMonitor = (NetworkChangeCallback) action.getParams();
        } else if (networkMonitor != null) {
            // The response's params are taken as a Long.
            networkMonitor.onNetworkChanged(new TrafficInfo((Long) action.getParams()));
        }
    }
}

package com.renvivex.swstclient.module.base.component.action;

/**
 * Actions of the heartbeat logic, which watches the command connection's heartbeats.
 */
public class HeartbeatAction<T> extends Action<T> {

    /**
     * Every heartbeat action name starts with this prefix.
     */
    private static final String PREFIX = "heartbeat_logic.";

    /**
     * params: the NetworkChangeCallback that gets each traffic report.
     */
    public static final String ACTION_REGISTER_NETWORK_MONITOR = PREFIX + "register_network_monitor";

    /**
     * params: the round trip of a heartbeat, in milliseconds.
     */
    public static final String ACTION_HEARTBEAT_RESPONSE = PREFIX + "action_heartbeat_response";

    /**
     * The type of params depends on the action, as noted at each constant.
     */
    public HeartbeatAction(String action, T params) {
        super(action);
        setParams(params);
    }
}

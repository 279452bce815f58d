package com.renvivex.swstclient.module.base.component.action;

/**
 * Actions about the other devices that use the receiver ("DeviceLogic.*").
 */
public class DeviceAction<T> extends Action<T> {

    public DeviceAction(String action) {
        super(action);
    }

    /**
     * params carries the device data the action is about.
     */
    public DeviceAction(String action, T params) {
        super(action);
        setParams(params);
    }
}

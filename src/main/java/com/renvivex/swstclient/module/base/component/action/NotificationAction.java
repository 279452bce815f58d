package com.renvivex.swstclient.module.base.component.action;

/**
 * Actions for the app's notifications ("NotificationLogic.*").
 */
public class NotificationAction extends Action<Object> {

    /**
     * This action carries a name only. Arguments go through the setters.
     */
    public NotificationAction(String action) {
        super(action);
    }
}

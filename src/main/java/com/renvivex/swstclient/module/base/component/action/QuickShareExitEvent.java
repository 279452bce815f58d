package com.renvivex.swstclient.module.base.component.action;

/**
 * Quick share's event that all its shares ended ("quick_share_exit_all").
 */
public class QuickShareExitEvent extends Action<Object> {

    /**
     * The name is given by the poster.
     */
    public QuickShareExitEvent(String action) {
        super(action);
    }
}

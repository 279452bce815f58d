package com.renvivex.swstclient.common.core.event;

import com.renvivex.swstclient.module.base.component.action.Action;

/**
 * Posted once the splash screen is done and the main screen is about to open.
 */
public class SplashFinishedEvent extends Action<Void> {

    /**
     * Subscribers match on this action name; the event carries no payload.
     */
    public static final String SPLASH_FINISHED = "SplashScreen.action_finished";

    public SplashFinishedEvent() {
        super(SPLASH_FINISHED);
    }
}

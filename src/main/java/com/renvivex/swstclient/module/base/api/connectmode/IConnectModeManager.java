package com.renvivex.swstclient.module.base.api.connectmode;

import android.app.Activity;
import android.content.Context;

import callback.ScreenActionCallback;
import connect.ConnectCallback;

/**
 * How the receiver lets this client work: whether its lock mode is in use and on.
 */
public interface IConnectModeManager {

    /**
     * This tells whether the receiver uses lock mode at all. isLocked tells whether it is on.
     */
    boolean isLockModeEnabled();

    boolean isLocked();

    /**
     * Whether the last connect response changed the connect (control) mode.
     */
    boolean isModeChanged();

    /**
     * A screen closes because the connect mode changed.
     */
    void onModeChanged(Activity activity);

    /**
     * The screen-share side that starts are handed to.
     */
    void setPermissionListener(ScreenActionCallback listener);

    ScreenActionCallback getPermissionListener();

    /**
     * Shows that a start waits for the receiver's answer.
     */
    void show(Activity activity, boolean cancelable);

    /**
     * Whether a start is shown as waiting for the receiver's answer.
     */
    boolean isActive();

    /**
     * This ends the waiting display that show() started.
     */
    void dismiss(Context context);

    /**
     * Tells the user the receiver declined; finishOnClose finishes the activity with the message.
     */
    void showServerDeny(Activity activity, boolean finishOnClose);

    /**
     * Drops a start that waits for the receiver's answer.
     */
    void reset();

    /**
     * The screen that hears when its waiting start is cancelled or the receiver's refusal closed;
     * null: none.
     */
    void setCallback(ConnectCallback callback);

    /**
     * The receiver's lock mode keeps the client from taking its full screen.
     */
    boolean isGrabDisabled();

    /**
     * The full-screen button is not offered at all.
     */
    boolean isGrabHidden();
}

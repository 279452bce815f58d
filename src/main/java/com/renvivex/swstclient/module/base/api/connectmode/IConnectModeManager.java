package com.renvivex.swstclient.module.base.api.connectmode;

import android.app.Activity;

/**
 * How the receiver lets this client work: whether its lock mode is in use and on.
 */
public interface IConnectModeManager {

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
}

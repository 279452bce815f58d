package com.renvivex.swstclient.module.base.api.connectmode;

/**
 * How the receiver lets this client work: whether its lock mode is in use and on.
 */
public interface IConnectModeManager {

    boolean isLockModeEnabled();

    boolean isLocked();
}

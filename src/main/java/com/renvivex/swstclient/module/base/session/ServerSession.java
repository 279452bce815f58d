package com.renvivex.swstclient.module.base.session;

import android.app.Activity;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.api.connectmode.IConnectModeManager;

/**
 * What the receiver told this client about the current connection: lock mode, control mode and
 * the functions it offers.
 */
public class ServerSession implements IConnectModeManager {

    private boolean locked;
    private boolean lockModeSupported;
    private int controlMode;
    private boolean modeChanged;
    private int[] functions;
    /**
     * Nothing keeps a grant across connections yet, so an automatic reconnect always cancels the
     * old one.
     */
    private boolean grantRetained;

    @Override
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean isLockModeEnabled() {
        return lockModeSupported;
    }

    public void setLockModeSupported(boolean lockModeSupported) {
        this.lockModeSupported = lockModeSupported;
    }

    public void setControlMode(int controlMode) {
        modeChanged = this.controlMode != controlMode;
        this.controlMode = controlMode;
    }

    @Override
    public boolean isModeChanged() {
        return modeChanged;
    }

    @Override
    public void onModeChanged(Activity activity) {
        XLog.info("ServerSession", "connect mode is now " + controlMode + ", closing " + activity);
        modeChanged = false;
    }

    public void setFunctions(int[] functions) {
        this.functions = functions;
    }

    /**
     * Whether the receiver listed this function (a command type or a capability index).
     */
    public boolean isSupported(int function) {
        if (functions != null) {
            for (int supported : functions) {
                if (supported == function) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isGrantRetained() {
        return grantRetained;
    }
}

package com.renvivex.swstclient.module.base.session;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.R;
import com.renvivex.swstclient.module.base.api.connectmode.IConnectModeManager;
import com.renvivex.swstclient.module.base.view.CustomDialog;

import callback.ScreenActionCallback;
import connect.ConnectCallback;

/**
 * What the receiver told this client about the current connection: lock mode, control mode and
 * the functions it offers. As the connect-mode manager it also shows that a start waits for the
 * receiver's answer, and holds the screen-share side that starts are handed to.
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
    private String ip;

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
        // Records whether the mode differs from the previous one. Setting the same mode again
        // clears the flag.
        modeChanged = this.controlMode != controlMode;
        this.controlMode = controlMode;
    }

    /**
     * The command types of the functions the receiver offers; null until it sends them.
     */
    public int[] getFunctions() {
        return functions;
    }

    @Override
    public boolean isModeChanged() {
        return modeChanged;
    }

    @Override
    public void onModeChanged(Activity activity) {
        XLog.info("ServerSession", "connect mode is now " + controlMode + ", closing " + activity);
        // Only clears the flag. The activity is logged here, not closed.
        modeChanged = false;
    }

    public void setFunctions(int[] functions) {
        this.functions = functions;
    }

    /**
     * Whether the receiver listed this function (a command type or a capability index).
     */
    public boolean isSupported(int function) {
        // Linear search. Null functions means nothing is supported.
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

    /**
     * The receiver's address, as the connection was opened to it.
     */
    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    private ScreenActionCallback permissionListener;
    private Dialog waitingDialog;
    private ConnectCallback connectCallback;

    @Override
    public void setPermissionListener(ScreenActionCallback listener) {
        permissionListener = listener;
    }

    @Override
    public ScreenActionCallback getPermissionListener() {
        return permissionListener;
    }

    @Override
    public void show(Activity activity, boolean cancelable) {
        // Any dialog already shown is dismissed first, so at most one waiting dialog exists.
        dismiss(activity);
        waitingDialog = new CustomDialog.Builder(activity)
                .setMessage(R.string.mirror_waiting_response)
                .setCancelable(cancelable)
                .setOnCancelListener(dialog -> {
                    if (connectCallback != null) {
                        connectCallback.onCancelRequest();
                    }
                })
                .create();
        waitingDialog.show();
    }

    @Override
    public boolean isActive() {
        // A cancelled dialog stays referenced but is no longer showing, so it reads as inactive.
        return waitingDialog != null && waitingDialog.isShowing();
    }

    @Override
    public void dismiss(Context context) {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    @Override
    public void showServerDeny(Activity activity, boolean finishOnClose) {
        new CustomDialog.Builder(activity)
                .setMessage(R.string.mirror_server_deny)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // With finishOnClose the activity ends and the callback is not told. Otherwise
                    // the callback, if set, hears the exit.
                    if (finishOnClose) {
                        activity.finish();
                    } else if (connectCallback != null) {
                        connectCallback.onExitByServer();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void reset() {
        dismiss(null);
    }

    @Override
    public void setCallback(ConnectCallback callback) {
        connectCallback = callback;
    }

    @Override
    public boolean isGrabDisabled() {
        // Grabbing is disabled only when the receiver supports lock mode and is locked.
        return lockModeSupported && locked;
    }

    /**
     * Nothing the receiver reports hides the button.
     */
    @Override
    public boolean isGrabHidden() {
        return false;
    }
}

package com.renvivex.swstclient.module.base.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.renvivex.swstclient.R;

import com.renvivex.swstclient.module.base.view.CustomDialog;

import dialog.DialogCallback;

/**
 * The dialogs that several screens show.
 */
public class DialogHelper {

    /**
     * A message with one button, which runs onConfirm (if any).
     */
    public void showMessage(Activity activity, int messageRes, Runnable onConfirm) {
        // Built with setCancelable(false), unlike showResponseFailure, which leaves the builder's
        // default.
        new CustomDialog.Builder(activity)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .create()
                .show();
    }

    /**
     * The dialog that tells the receiver shows as many screens as it can; onConfirm (if any)
     * hears its button.
     */
    public Dialog createDialog(Activity activity, DialogInterface.OnClickListener onConfirm) {
        // Returned unshown, so the caller chooses when to show and dismiss it.
        return new CustomDialog.Builder(activity)
                .setMessage(R.string.mirror_out_of_range)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .create();
    }

    /**
     * The receiver's out-of-range dialog, whose button ends the screen (callback.onExitByUser).
     */
    public Dialog createOutOfRangeDialog(Activity activity, DialogCallback callback) {
        // callback must not be null. It is called only when the button is pressed.
        return createDialog(activity, (dialog, which) -> callback.onExitByUser());
    }

    /**
     * The receiver could not start what was asked, for the reason it gave; onConfirm (if any)
     * hears the button.
     */
    public void showResponseFailure(Activity activity, String reason, Runnable onConfirm) {
        new CustomDialog.Builder(activity)
                .setMessage(activity.getString(R.string.response_failure, reason == null ? "" : reason))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .create()
                .show();
    }
}

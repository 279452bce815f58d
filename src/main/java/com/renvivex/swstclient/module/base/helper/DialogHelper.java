package com.renvivex.swstclient.module.base.helper;

import android.app.Activity;

import com.renvivex.swstclient.module.base.view.CustomDialog;

/**
 * The dialogs that several screens show.
 */
public class DialogHelper {

    /**
     * A message with one button, which runs onConfirm (if any).
     */
    public void showMessage(Activity activity, int messageRes, Runnable onConfirm) {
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
}

/*
 * Shows short toasts from a string resource or from text; showSuccess and showFailure look the
 * same as show.
 */
package com.renvivex.swstclient.module.base.util;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

/**
 * Short toasts, and the width of the app's message dialogs.
 */
public class ToastUtils {

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Makes a shown dialog the given share of the screen's width.
     */
    public static void scaleDialog(Dialog dialog, float scale) {
        Window window = dialog.getWindow();
        // A dialog without a window is left as it is.
        if (window != null) {
            int width = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
            // Only the width follows the screen: a 1080-pixel-wide screen with a scale of 0.8
            // gives 864 pixels, and the height wraps the content.
            window.setLayout((int) (width * scale), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void showSuccess(Context context, int resId) {
        show(context, resId);
    }

    public static void showFailure(Context context, int resId) {
        show(context, resId);
    }

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

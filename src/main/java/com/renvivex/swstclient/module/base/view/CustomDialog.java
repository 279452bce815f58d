package com.renvivex.swstclient.module.base.view;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's dialog: a title, a message and up to two buttons.
 */
public class CustomDialog {

    /**
     * Adds nothing to AlertDialog.Builder; every setting comes from the platform builder.
     */
    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}

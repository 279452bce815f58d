/*
 * Starts an activity from any context and does nothing for a null one. Adds the new-task flag when
 * the context is not an activity, which a start from outside an activity requires. When no app
 * takes the intent, it logs a warning instead of throwing.
 */
package com.renvivex.swstclient.module.base.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.renvivex.log.loglib.XLog;

/**
 * Starts another app's screen, if one can take the intent.
 */
public class IntentUtils {

    private static final String TAG = "IntentUtils";

    public static void startActivity(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            XLog.warn(TAG, "no app for " + intent + ": " + e.getMessage());
        }
    }
}

package com.renvivex.swstclient.module.base.util;

import android.app.Activity;

import com.renvivex.log.loglib.XLog;

import java.util.Map;

/**
 * The analytics hook: usage events are written to the log.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";

    public static void track(String event) {
        XLog.info(TAG, event);
    }

    public static void trackEvent(String event, Map<String, Object> params) {
        XLog.info(TAG, event + " " + params);
    }

    public static void trackEventParam(String event, String key, String value) {
        XLog.info(TAG, event + " {" + key + "=" + value + "}");
    }

    public static void onPageStart(String page) {
        XLog.info(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        XLog.info(TAG, "page end " + page);
    }

    public static void onPageResume(Activity activity) {
        onPageStart(activity.getClass().getSimpleName());
    }

    public static void onPagePause(Activity activity) {
        onPageEnd(activity.getClass().getSimpleName());
    }
}

/*
 * Answers three questions about the app from ActivityManager: whether the system restricts its
 * background work, whether a named process is in the foreground, and whether a service with a
 * given class name is running. The first looks the manager up through the application context
 * itself. The other two take the manager from the caller and keep no state.
 */
package com.renvivex.swstclient.common.base.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.renvivex.swstclient.MyApplication;

import java.util.List;

/**
 * The app's process and keep-alive state, as the ActivityManager reports it.
 */
public class AppState {

    /**
     * The keep-alive service is suspended while the system restricts the app's background work.
     */
    public static boolean isKeepAliveSuspended() {
        Context context = MyApplication.getAppContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.isBackgroundRestricted();
    }

    /**
     * The first process whose name matches decides the answer. A null process list, no match, or
     * any importance other than foreground (visible, for one) all count as not in the foreground.
     */
    public static boolean isAppInForeground(ActivityManager activityManager, String packageName) {
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(packageName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isKeepAliveServiceRunning(ActivityManager activityManager, String className) {
        if (activityManager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service the call will report. The class name
        // must match exactly, package included.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Installs itself as the default uncaught-exception handler and keeps the handler that was there
 * before. On each uncaught exception it logs it with the thread's name, then passes it on to that
 * earlier handler, if there was one.
 */
package com.renvivex.swstclient.common.base.utils;

import android.content.Context;

import com.renvivex.log.loglib.XLog;

/**
 * Logs every uncaught exception before handing it to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public static void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The type check keeps a second init from wrapping one CrashHandler in another, which
        // would log each crash twice.
        if (!(current instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        XLog.errorWithThrowable(TAG, "uncaught exception in " + thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}

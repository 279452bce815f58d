/*
 * Mirrors each log line to XLog at debug level and then hands it to every registered listener, in
 * the order they were added. The listener list is static and created lazily, so listeners live
 * until removed or cleared.
 */
package com.renvivex.libscreencamera.utils;

import com.renvivex.log.loglib.XLog;

import java.util.ArrayList;
import java.util.List;

public class LogDispatcher {

    public interface LogListener {
        void onLog(String tag, String msg);
    }

    /**
     * Null until the first addListener and again after clearListeners.
     */
    private static List<LogListener> listeners;

    public static void dispatchLog(String tag, String msg) {
        XLog.debug(tag, msg);
        if (listeners == null || listeners.size() == 0) {
            return;
        }
        for (LogListener listener : listeners) {
            listener.onLog(tag, msg);
        }
    }

    public static void addListener(LogListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // Duplicates are kept, so a listener added twice is called twice per line.
        listeners.add(listener);
    }

    public static void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
        listeners = null;
    }

    public static void removeListener(LogListener listener) {
        if (listeners != null) {
            // List.remove drops only the first matching registration.
            listeners.remove(listener);
        }
    }
}

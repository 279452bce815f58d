// Stand-in for Tencent mars-xlog's Java API (not served by the registries): the members XLog calls,
// writing plain-text log files in place of the native appender.
package com.tencent.mars.xlog;

public class Log {

    /** What a log implementation writes to. */
    public interface LogImp {
        void log(char level, String tag, String msg);

        void appenderOpen(int level, int mode, String cacheDir, String logDir, String prefix, int cacheDays);

        void appenderFlush();
    }

    private static volatile LogImp logImp;
    private static volatile boolean consoleLogOpen;

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    public static void setConsoleLogOpen(boolean open) {
        consoleLogOpen = open;
    }

    public static void appenderOpen(int level, int mode, String cacheDir, String logDir, String prefix, int cacheDays) {
        if (logImp != null) {
            logImp.appenderOpen(level, mode, cacheDir, logDir, prefix, cacheDays);
        }
    }

    public static void appenderFlush() {
        if (logImp != null) {
            logImp.appenderFlush();
        }
    }

    public static void e(String tag, String msg) {
        write('E', android.util.Log.ERROR, tag, msg);
    }

    public static void w(String tag, String msg) {
        write('W', android.util.Log.WARN, tag, msg);
    }

    public static void i(String tag, String msg) {
        write('I', android.util.Log.INFO, tag, msg);
    }

    public static void d(String tag, String msg) {
        write('D', android.util.Log.DEBUG, tag, msg);
    }

    public static void v(String tag, String msg) {
        write('V', android.util.Log.VERBOSE, tag, msg);
    }

    /**
     * Every message is passed on whatever level the appender was opened with, so this stub filters
     * nothing, unlike mars-xlog, which drops messages below the appender's level.
     */
    private static void write(char level, int priority, String tag, String msg) {
        if (consoleLogOpen) {
            android.util.Log.println(priority, tag, msg);
        }
        if (logImp != null) {
            logImp.log(level, tag, msg);
        }
    }
}

/*
 * Static facade over the native xlog appender: loading the class loads its native libraries,
 * initWithDir picks a log directory once, opens the appender and schedules periodic flushes, and
 * every level method funnels through writeLog. It can also pack log files into zip archives in the
 * log directory. The zip methods return null until init has set the directory.
 */
package com.renvivex.log.loglib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class XLog {
  
  static {
    // Loaded in this order on first use of the class; if either library is missing, class
    // initialization fails with UnsatisfiedLinkError.
    System.loadLibrary("c++_shared");
    System.loadLibrary("marsxlog");
  }
  
  private static Context appContext;
  /**
   * Set by initWithDir; null before init, which makes both zip methods return null.
   */
  private static String logDirectory;
  private static boolean consoleLogOpen = false;
  /**
   * Shared by archive names and the parsing of log file name prefixes.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private static boolean initialized = false;
  /**
   * Created at class load; init schedules the flush task on it once.
   */
  private static Timer flushTimer = new Timer();
  
  private XLog() {
  }
  
  public static void warn(String tag, String msg) {
    writeLog('w', tag, msg, null);
  }
  
  public static void warnWithThrowable(String tag, String msg, Throwable throwable) {
    writeLog('w', tag, msg, throwable);
  }
  
  /**
   * The archive is named from the app label with spaces removed, a dash and the formatted current
   * day; it is deleted and rebuilt from the .xlog files, and the method returns its path or null
   * when there are none.
   */
  public static String zipAllLogs() throws Exception {
    if (logDirectory == null) {
      return null;
    }
    ApplicationInfo applicationInfo = appContext.getApplicationInfo();
    String name;
    int stringId = applicationInfo.labelRes;
    // A label resource of 0 means the label is stored only as literal text.
    if (stringId == 0) {
      name = applicationInfo.nonLocalizedLabel.toString();
    } else {
      name = appContext.getString(stringId);
    }
    name = removeSpaces(name) + "-" + dateFormat.format(new Date());
    File zipFile = new File(logDirectory, name + ".zip");
    String zipName = zipFile.getAbsolutePath();
    if (zipFile.exists()) {
      zipFile.delete();
    }
    // The .xlog filter keeps the archive itself, which sits in the same directory, out of its own
    // contents.
    File[] files = listXlogFiles();
    if (files == null || files.length == 0) {
      return null;
    }
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipName))) {
      for (File file : files) {
        addToZip(file.getParent() + File.separator, file.getName(), out);
      }
      out.finish();
    }
    return zipName;
  }
  
  public static String zipLogsForName(String name) throws Exception {
    if (logDirectory == null || TextUtils.isEmpty(name)) {
      return null;
    }
    File zipFile = new File(logDirectory, name + ".zip");
    String zipName = zipFile.getAbsolutePath();
    if (zipFile.exists()) {
      zipFile.delete();
    }
    // Names whose prefix fails to parse count as today, because parseFileDate falls back to the
    // current time.
    File[] files = listTodayLogFiles();
    if (files == null || files.length == 0) {
      return null;
    }
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipName))) {
      for (File file : files) {
        addToZip(file.getParent() + File.separator, file.getName(), out);
      }
      out.finish();
    }
    return zipName;
  }
  
  /**
   * Files are copied in 4096-byte chunks under their path relative to root; directories recurse,
   * and an empty one gets a single entry ending in the separator.
   */
  private static void addToZip(String root, String name, ZipOutputStream out) throws Exception {
    if (out == null) {
      return;
    }
    File file = new File(root + name);
    if (file.isFile()) {
      ZipEntry entry = new ZipEntry(name);
      try (FileInputStream fin = new FileInputStream(file)) {
        out.putNextEntry(entry);
        int length = 0;
        byte[] buf = new byte[4096];
        while ((length = fin.read(buf)) != -1) {
          out.write(buf, 0, length);
        }
        out.closeEntry();
      }
    } else {
      String fileList[] = file.list();
      if (fileList.length <= 0) {
        out.putNextEntry(new ZipEntry(name + File.separator));
        out.closeEntry();
      }
      for (int i = 0; i < fileList.length; i++) {
        addToZip(root, name + File.separator + fileList[i], out);
      }
    }
  }
  
  /**
   * Packs one file or directory tree into a new archive, with entry names relative to its parent
   * directory.
   */
  private static void zipFile(String inFileName, String outFileName) throws Exception {
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFileName))) {
      File file = new File(inFileName);
      addToZip(file.getParent() + File.separator, file.getName(), out);
      out.finish();
    }
  }
  
  public static void logAssert(String tag, String msg) {
    writeLog('a', tag, msg, null);
  }
  
  public static void logAssertWithThrowable(String tag, String msg, Throwable throwable) {
    writeLog('a', tag, msg, throwable);
  }
  
  public static void debug(String tag, String msg) {
    writeLog('d', tag, msg, null);
  }
  
  public static void debugWithThrowable(String tag, String msg, Throwable throwable) {
    writeLog('d', tag, msg, throwable);
  }
  
  public static void error(String tag, String msg) {
    writeLog('e', tag, msg, null);
  }
  
  public static void errorWithThrowable(String tag, String msg, Throwable throwable) {
    writeLog('e', tag, msg, throwable);
  }
  
  /**
   * Reads the text before the first "~"; any parse failure yields the current time.
   */
  private static Date parseFileDate(String fileName) {
    try {
      String dateString = fileName.split("~")[0];
      return dateFormat.parse(dateString);
    } catch (Exception e) {
      e.printStackTrace();
      return new Date();
    }
  }
  
  private static File[] listLogFiles(FilenameFilter filter) {
    File directory = new File(logDirectory);
    if (!directory.exists()) {
      return null;
    }
    // Returns null when the directory is missing, and listFiles can also return null on an I/O
    // error.
    return directory.listFiles(filter);
  }
  
  private static File[] listTodayLogFiles() {
    final Date today = new Date();
    FilenameFilter filter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        // Both sides are formatted with the same pattern, so only the calendar day is compared.
        String fileDateString = dateFormat.format(parseFileDate(filename));
        String todayDateString = dateFormat.format(today);
        return todayDateString.equals(fileDateString);
      }
    };
    return listLogFiles(filter);
  }
  
  public static File[] listXlogFiles() {
    FilenameFilter filter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.endsWith(".xlog");
      }
    };
    return listLogFiles(filter);
  }
  
  public static void info(String tag, String msg) {
    writeLog('i', tag, msg, null);
  }
  
  public static void infoWithThrowable(String tag, String msg, Throwable throwable) {
    writeLog('i', tag, msg, throwable);
  }
  
  public static void init(@NonNull Context context, boolean enableConsoleLog, int retentionDays) {
    init(context, enableConsoleLog, true, retentionDays);
  }
  
  /**
   * Delegates with no explicit directory, so resolveLogDir chooses it.
   */
  public static void init(@NonNull Context context, boolean enableConsoleLog, boolean enableIncremental, int retentionDays) {
    initWithDir(context, enableConsoleLog, enableIncremental, retentionDays, null);
  }
  
  public static void initWithDir(@NonNull Context context, boolean enableConsoleLog, boolean enableIncremental, int retentionDays, String dir) {
    // Later calls are ignored even with different arguments; only a debug line records them.
    if (initialized) {
      debug("Flog", "init has finished, no need to init again");
      return;
    }
    appContext = context.getApplicationContext();
    if (TextUtils.isEmpty(dir)) {
      resolveLogDir();
    } else {
      logDirectory = dir;
    }
    consoleLogOpen = enableConsoleLog;
    String cacheDirectory = appContext.getFilesDir() + "/xlog";
    Xlog logInstance = new Xlog();
    // Retention is given in seconds: 7 days becomes 604,800.
    logInstance.setMaxAliveTime(0, 60 * 60 * 24 * retentionDays);
    Log.setLogImp(logInstance);
    Log.setConsoleLogOpen(enableConsoleLog);
    // The appender writes through a cache directory under the app's files directory into the log
    // directory, with "share" as the file name prefix.
    Log.appenderOpen(0, 1, cacheDirectory, logDirectory, "share", 0);
    TimerTask flushTask = new TimerTask() {
      @Override
      public void run() {
        Log.appenderFlush();
      }
    };
    // Flushes on the timer thread every 5000 ms after a 1000 ms delay.
    flushTimer.schedule(flushTask, 1000, 5000);
    initialized = true;
  }
  
  /**
   * Falls back in order: the cache log directory when external storage is not mounted, the first
   * emulated external files directory, the first non-null one, getExternalFilesDir, then the cache
   * directory; an exception leaves logDirectory unchanged.
   */
  private static void resolveLogDir() {
    try {
      String status = Environment.getExternalStorageState();
      if (! Environment.MEDIA_MOUNTED.equals(status)) {
        logDirectory = appContext.getCacheDir() + File.separator + "log" + File.separator;
        return;
      }
      File[] filesDirs = ContextCompat.getExternalFilesDirs(appContext, "log");
      File availableDir = null;
      for (File file:filesDirs) {
        if (file != null) {
          try {
            // A throw from the emulation check skips that directory, since the path test after it
            // is not evaluated.
            if (Environment.isExternalStorageEmulated(file) || file.getAbsolutePath().contains("/storage/emulated/")) {
              availableDir = file;
              break;
            }
          } catch (Throwable ignore) {
            
          }
        }
      }
      if (availableDir == null) {
        for (File file : filesDirs) {
          if (file != null) {
            availableDir = file;
            break;
          }
        }
      }
      if (availableDir == null) {
        availableDir = appContext.getExternalFilesDir("log");
      }
      logDirectory = (availableDir == null ? appContext.getCacheDir().getPath() : availableDir.getPath()) + File.separator;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static boolean isConsoleLogOpen() {
    return consoleLogOpen;
  }
  
  /**
   * Appends the stack trace when a throwable is given; 'a' from the assert methods and any other
   * unmapped level are written at error level with an "unknown level" prefix.
   */
  private static void writeLog(char level, String tag, String msg, Throwable t) {
    if (t != null) {
      msg += "\n" + android.util.Log.getStackTraceString(t);
    }
    if ('e' == level) {
      Log.e(tag, msg);
    } else if ('w' == level) {
      Log.w(tag, msg);
    } else if ('d' == level) {
      Log.d(tag, msg);
    } else if ('i' == level) {
      Log.i(tag, msg);
    } else if ('v' == level) {
      Log.v(tag, msg);
    } else {
      Log.e(tag, "unknown level: " + level + " msg: " + msg);
    }
  }
  
  /**
   * Keeps the cached flag and the native console setting in step.
   */
  public static void setConsoleLogOpen(boolean open) {
    consoleLogOpen = open;
    Log.setConsoleLogOpen(open);
  }
  
  /**
   * Splitting on spaces and joining the parts drops every space, e.g. "My App" becomes "MyApp".
   */
  private static String removeSpaces(final String str) {
    if (str.contains(" ")) {
      String[] split = str.split(" ");
      StringBuilder builder = new StringBuilder();
      for (String tmp : split) {
        builder.append(tmp);
      }
      return builder.toString();
    }
    return str;
  }
  
  public static void verbose(String tag, String msg) {
    writeLog('v', tag, msg, null);
  }
  
  public static void verboseWithThrowable(String tag, String msg, Throwable throwable) {
    writeLog('v', tag, msg, throwable);
  }
}

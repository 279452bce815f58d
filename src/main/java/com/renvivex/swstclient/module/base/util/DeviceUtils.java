/*
 * Static helpers that read and change device state on Android: screen size and density, music
 * volume, the soft keyboard, Wi-Fi and IP addresses, running processes and services, app
 * directories, version names and device checks. System services and directory paths are fetched
 * lazily from AppContext's context and kept in static fields, so later calls reuse them;
 * clearAudioManager and clearInputMethodManager drop two of them so the next getter fetches again.
 * Notification work is not done here but posted as NotificationAction events on EventBus. Wi-Fi
 * connection info and the real screen size are cached on first use, and only refreshWifiInfo
 * renews the Wi-Fi copy.
 */
package com.renvivex.swstclient.module.base.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.hjq.permissions.XXPermissions;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.R;
import com.renvivex.swstclient.module.base.api.connectmode.IConnectModeManager;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.component.action.NotificationAction;

import app.AppContext;

import io.netty.channel.Channel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

public class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    private static final int RETRY_LIMIT = 16;

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private DeviceUtils() {
    }

    /**
     * Lazily filled service references shared by all callers; null means not fetched yet. No
     * getter here synchronises, so concurrent first calls may each fetch the service.
     */
    private static AudioManager audioManager;
    private static WifiManager wifiManager;
    private static WindowManager windowManager;
    private static InputMethodManager inputMethodManager;
    /**
     * Directory paths cached after their first lookup; a fallback path chosen at that moment stays
     * in use for the rest of the process.
     */
    private static String mediaDir;
    private static String imageDir;
    private static String documentDir;
    private static String ctcpDir;
    private static String feedbackDir;
    private static String downloadApkDir;
    private static String deviceModel;
    /**
     * -1 marks the music stream's maximum volume as not yet read; getMaxVolume replaces it on
     * first use.
     */
    private static int volumeMax = -1;
    /**
     * Connection snapshot taken on first use by getIpAddress or getWifiName; it goes stale after a
     * network change until refreshWifiInfo runs.
     */
    private static WifiInfo cachedWifiInfo;
    /**
     * Real display size in pixels, shared by getCachedScreenWidth and getCachedScreenHeight;
     * nothing here clears it, so a later rotation or display change does not reach these getters.
     */
    private static Point cachedScreenSize;
    /**
     * Request code that requestOverlayPermission passes to startActivityForResult, so
     * onActivityResult can recognise the overlay settings screen returning.
     */
    public static final int OVERLAY_PERMISSION_REQUEST_CODE = 291;
    private static final int FOREGROUND_IMPORTANCE = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

    public static String getFeedbackDir() {
        if (feedbackDir == null) {
            // getFilesSubDir falls back to the internal files directory when external storage is
            // not available.
            feedbackDir = getFilesSubDir("feedback");
        }
        return feedbackDir;
    }

    public static void volumeUp() {
        // Raises the music stream by one step, and the flag suppresses the feedback tone and
        // vibration.
        getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    private static int getMaxVolume() {
        // The maximum does not change at runtime, so it is read once and reused by
        // toVolumePercent.
        if (volumeMax == -1) {
            volumeMax = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        return volumeMax;
    }

    public static void toggleKeyboard() {
        // Shows the soft keyboard when it is hidden and hides it when it is shown.
        getInputMethodManager().toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static String getMediaDir() {
        if (mediaDir == null) {
            // Unlike getFilesSubDir, getExternalDir falls back to the cache directory, whose files
            // the system may delete.
            mediaDir = getExternalDir("media");
        }
        return mediaDir;
    }

    public static void openLocationSettings(Context context) {
        // Tries the location settings screen first; if it cannot be started, the general settings
        // screen opens instead, and an exception from that second attempt reaches the caller.
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // NEW_TASK is required because the context may be an application context rather than
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            XLog.error(TAG, "Error when open location mode activity");
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Reads the MemTotal line of /proc/meminfo and rounds it up to whole gigabytes; returns 0 when
     * the file cannot be read or parsed.
     */
    public static double getTotalMemoryGb() {
        FileReader fr = null;
        BufferedReader br = null;
        String memTotalStr = null;

        try {
            fr = new FileReader("/proc/meminfo");
            br = new BufferedReader(fr, 8192);
            // The first line has the form "MemTotal:  3809244 kB", so token 1 is the size in
            // kilobytes.
            memTotalStr = br.readLine().split("\\s+")[1];

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (memTotalStr != null) {
            // Kilobytes divided by 1024 twice gives gigabytes; for example 3809244 / 1048576 is
            // about 3.63, which the ceiling turns into 4.
            float totalMem = Float.valueOf(memTotalStr) / 1024 / 1024;
            return (int) Math.ceil(new Float(totalMem).doubleValue());
        }
        return 0;
    }

    public static int getNavigationBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Looks only at the first line of /proc/cpuinfo: 64 when it contains "arch64" in any case,
     * otherwise 32, including when the file is missing or unreadable.
     */
    public static int getCpuArchBits() {
        File cpuFile = new File("/proc/cpuinfo");
        if (cpuFile.exists()) {

            BufferedReader cpuReader = null;
            FileInputStream cpuIs = null;
            try {
                cpuIs = new FileInputStream(cpuFile);
                cpuReader = new BufferedReader(new InputStreamReader(cpuIs), 512);
                String cpuModelStr = cpuReader.readLine();
                if (cpuModelStr != null && cpuModelStr.length() > 0) {
                    String cpuModelStrLC = cpuModelStr.toLowerCase(Locale.US);
                    // Matching on the lower-cased text lets "AArch64" in the processor line match.
                    if (cpuModelStrLC.contains("arch64")) {
                        return 64;
                    }
                }
            } catch (Throwable e) {
                // An unreadable cpuinfo is treated as 32-bit.
                return 32;
            } finally {
                // The finally block runs even after the returns above, so both readers are closed
                // on every path.
                if (cpuReader != null) {
                    try {
                        cpuReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (cpuIs != null) {
                    try {
                        cpuIs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return 32;
    }

    /**
     * Calls Display.getRealMetrics by reflection to get the full display height including system
     * bars; returns 0 if the call fails.
     */
    public static int getRealMetricsHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        int realHeight = 0;
        try {
            Method mGetRawH = Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class);
            mGetRawH.invoke(display, outMetrics);
            realHeight = outMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realHeight;
    }

    public static String getWifiSsid() {
        // The SSID comes back in double quotes for a named network, or as "<unknown ssid>" when it
        // cannot be read.
        WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
        return wifiInfo.getSSID();
    }

    public static int getRealScreenHeight() {
        Point point = new Point();
        // getRealSize includes the status and navigation bars, unlike the app-window height.
        getWindowManager().getDefaultDisplay().getRealSize(point);
        return point.y;
    }


    public static int getScreenWidth() {
        // A null context skips the isChromeOs branch, so this always measures the physical
        // display.
        return getScreenWidthWithContext(null);
    }

    public static int getScreenWidthWithContext(Context context) {
        // With isChromeOs true, the width is configuration.screenWidthDp converted to pixels by
        // DimenUtils, which follows the app's window rather than the whole display.
        if (context != null && isChromeOs(context)) {
            Configuration configuration = context.getResources().getConfiguration();
            int dpWidth = configuration.screenWidthDp;
            return DimenUtils.dpToPxInt(dpWidth);
        } else {
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(point);
            return point.x;
        }
    }

    public static int getCachedScreenHeight() {
        if (cachedScreenSize == null) {
            cachedScreenSize = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(cachedScreenSize);
        }
        return cachedScreenSize.y;
    }

    /**
     * 获取屏幕对角线的寸数
     *
     * @return inch
     */
    public static double getScreenDiagonalInches() {
        // Stays 0 when any display call fails, as the catch below also sets.
        double inches = 0;
        try {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            Point point = new Point();
            display.getRealSize(point);
            int screenWidth = point.x;
            int screenHeight = point.y;
            // Width and height in pixels are divided by the float xdpi and ydpi to get inches, and
            // Pythagoras gives the diagonal; for example 1080 x 2340 at 400 dpi gives 2.7 and 5.85
            // inches, a diagonal of about 6.44.
            inches = Math.sqrt((screenWidth / displayMetrics.xdpi * (screenWidth / displayMetrics.xdpi)) + (screenHeight / displayMetrics.ydpi * (screenHeight / displayMetrics.ydpi)));
            // Rounded to one decimal place, so 6.44 becomes 6.4.
            inches = roundTo(inches, 1);
        } catch (Exception e) {
            e.printStackTrace();
            inches = 0;
        }
        return inches;
    }

    public static int getCachedScreenWidth() {
        if (cachedScreenSize == null) {
            cachedScreenSize = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(cachedScreenSize);
        }
        return cachedScreenSize.x;
    }

    public static int getStatusBarHeight(Context context) {
        // Reads the platform's status_bar_height dimension; returns 0 when the resource id is not
        // found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static String getWifiBand() {
        WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
        // getFrequency is in MHz; for example 2437 maps to "2.4GHz", 5180 to "5GHz", and 5955 or
        // the -1 reported when disconnected to "unknown channel band".
        int frequency = wifiInfo.getFrequency();
        String band;
        if (frequency > 2400 && frequency < 2500) {
            band = "2.4GHz";
        } else if (frequency > 4900 && frequency < 5900) {
            band = "5GHz";
        } else {
            band = "unknown channel band";
        }
        return band;
    }

    private static WifiInfo getCachedWifiInfo() {
        // The first call fixes the snapshot; later changes only show up after refreshWifiInfo.
        if (cachedWifiInfo == null) {
            cachedWifiInfo = getWifiManager().getConnectionInfo();
        }
        return cachedWifiInfo;
    }

    public static int getIpAddress() {
        WifiInfo wifiInfo = getCachedWifiInfo();
        // The IPv4 address comes with its first octet in the lowest byte, the same order that
        // ipToInt produces and intToIp reads; 0 means no address.
        return wifiInfo.getIpAddress();
    }

    public static WifiManager getWifiManager() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) AppContext.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    /**
     * Strips the first and last characters of the SSID, which are its quotes, and returns "Wi-Fi"
     * when the SSID is empty or is the "<unknown ssid>" placeholder.
     */
    public static String getWifiName() {
        WifiInfo wifiInfo = getCachedWifiInfo();
        String ssid = wifiInfo.getSSID();
        if (!TextUtils.isEmpty(ssid)) {
            // For example "\"HomeNet\"" becomes HomeNet, and "<unknown ssid>" becomes "unknown
            // ssid", which the check below turns into "Wi-Fi".
            String wifiName = ssid.substring(1, ssid.length() - 1);
            XLog.debug(TAG, "wifiName: " + wifiName);
            if ("unknown ssid".equals(wifiName)) {
                return "Wi-Fi";
            }
            return wifiName;
        }
        return "Wi-Fi";
    }

    private static WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * Acts only when the input method is active; when the activity has no focused view,
     * getCurrentFocus returns null and the NullPointerException is logged instead of thrown.
     */
    public static void hideInputMethodIfShown(Activity activity) {
        if (isInputMethodActive()) {
            try {
                getInputMethodManager().hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (NullPointerException e) {
                XLog.error(TAG, "hideInputMethodIfShown");
            }
        }
    }

    public static int ipToInt(InetAddress addr) {
        byte[] address = addr.getAddress();

        // Convert network byte order to host byte order.
        if (address.length != 4) {
            return 0;
        }
        int b3 = (address[3] & 0xff) << 24;
        int b2 = (address[2] & 0xff) << 16;
        int b1 = (address[1] & 0xff) << 8;
        int b0 = address[0] & 0xff;
        return b3 | b2 | b1 | b0;
    }

    public static String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Converts text to the packed form of ipToInt; a literal address is parsed without a lookup, a
     * host name goes through DNS, and any failure to resolve gives 0.
     */
    public static int ipStringToInt(String ipAddress) {
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(ipAddress);
            return ipToInt(addr);
        } catch (UnknownHostException e) {
            XLog.error(TAG, "ipToIntByString " + e);
            return 0;
        }
    }

    /**
     * Compares the fully qualified class name of the top activity in the most recent task; returns
     * false for a null context, an empty name or an empty task list.
     */
    public static boolean isTopActivity(Context cxt, String cmdName) {
        if (cxt == null || TextUtils.isEmpty(cmdName)) {
            return false;
        }
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            return cmdName.equals(runningTaskInfos.get(0).topActivity.getClassName());
        }
        return false;
    }

    private static int toVolumePercent(int vol) {
        // Scales the current step to a 0 to 100 value and truncates it; for example step 7 of a
        // maximum of 15 gives 46.
        return (int) (1.0d * vol / getMaxVolume() * 100);
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Wi-Fi counts as connected when it is enabled and the lower-cased SSID contains neither
     * "unknown" nor "ssid", so the "<unknown ssid>" placeholder fails both checks.
     */
    private static boolean isWifiConnected() {
        String ssid = getWifiSsid().toLowerCase();
        return isWifiEnabled()
                && !ssid.contains("unknown")
                && !ssid.contains("ssid");
    }

    /**
     * Only IMPORTANCE_FOREGROUND counts, so a process that is merely visible or runs a foreground
     * service reports false; the loop stops at the first foreground entry with a matching name.
     */
    public static boolean isProcessForeground(final ActivityManager am, final String processName) {
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = am.getRunningAppProcesses();
        boolean isForeground = false;
        if (runningAppProcessInfoList == null) {
            return isForeground;
        }
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcessInfoList) {
            if (info.processName.equals(processName)) {
                if (info.importance == FOREGROUND_IMPORTANCE) {
                    isForeground = true;
                    break;
                }
            }
        }

        return isForeground;
    }

    public static void clearNotifications() {
        // Posts both clear actions with no id attached, unlike clearInsideNotification and
        // clearOutsideNotification, which set one through setArg1.
        EventBus.getInstance().post(new NotificationAction("NotificationLogic.action_clear_notification_inside"));
        EventBus.getInstance().post(new NotificationAction("NotificationLogic.action_clear_notification_outside"));
    }

    /**
     * Matches processes by the package name, which is the name of the app's default process; a
     * null process list gives false.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        boolean isAppForeground = false;

        for (ActivityManager.RunningAppProcessInfo processInfo : appProcesses) {
            if (processInfo.processName.equals(packageName) && processInfo.importance == FOREGROUND_IMPORTANCE) {
                isAppForeground = true;
            }
        }
        return isAppForeground;
    }

    public static void clearInsideNotification(int notifyId) {
        Action action = new NotificationAction("NotificationLogic.action_clear_notification_inside");
        action.setArg1(notifyId);
        EventBus.getInstance().post(action);
    }

    public static boolean isChromeOs(Context context) {
        // Detection relies on the ARC device-management system feature being declared.
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public static void clearOutsideNotification(int notifyId) {
        Action action = new NotificationAction("NotificationLogic.action_clear_notification_outside");
        action.setArg1(notifyId);
        EventBus.getInstance().post(action);
    }

    /**
     * Asks the notification logic to alert the user inside the app (a prompt is showing).
     */
    public static void alertForeground(int notifyType) {
        Action action = new NotificationAction("NotificationLogic.action_alert_inside");
        action.setArg1(notifyType);
        EventBus.getInstance().post(action);
    }

    /**
     * Asks the notification logic to alert the user outside the app (a system notification).
     */
    public static void alertBackground(int notifyType) {
        Action action = new NotificationAction("NotificationLogic.action_alert_outside");
        action.setArg1(notifyType);
        EventBus.getInstance().post(action);
    }

    /**
     * True on large screens (tablets, ChromeOS windows), where dialogs take a smaller share of
     * the width.
     */
    public static boolean useReducedScale() {
        Context context = AppContext.getInstance().getContext();
        // Masks out the screen-size bits of screenLayout, so both the LARGE and XLARGE classes
        // pass the comparison.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE || isChromeOs(context);
    }

    public static boolean isChromeOsBeforeR(Context context) {
        // This check and isChromeOsFromR split the isChromeOs case at API level 30 (R) and never
        // both return true.
        return isChromeOs(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    /**
     * Returns true when something already exists at the path, even if it is a file, and otherwise
     * the result of mkdirs, which is false when creation fails.
     */
    public static boolean ensureDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return file.mkdirs();
        }
        return true;
    }

    public static boolean isChromeOsFromR(Context context) {
        return isChromeOs(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean ensureFile(String path) {
        File file = new File(path);
        // The parent directories are created first so createNewFile has a place to go; a failure
        // here shows up as the IOException below.
        ensureDirectory(file.getParent());
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return true;
    }

    public static boolean isInputMethodActive() {
        // isActive reports whether the input method is active for the app, which
        // hideInputMethodIfShown uses as its guard.
        return getInputMethodManager().isActive();
    }

    private static double roundTo(double f, int precision) {
        // BigDecimal rounds half-up to the given number of decimal places, starting from the exact
        // binary value of the double.
        BigDecimal b = new BigDecimal(f);
        return b.setScale(precision, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static boolean isLocationEnabled() {
        // A missing setting reads as LOCATION_MODE_OFF, so it counts as disabled.
        return getLocationMode(AppContext.getInstance().getContext()) != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * With printToast set, XXPermissions handles the request and no intent is sent here. Otherwise the
     * settings screen opens only if overlays are not yet allowed, and the result arrives with
     * OVERLAY_PERMISSION_REQUEST_CODE.
     */
    public static void requestOverlayPermission(Activity activity, String packageName, boolean printToast) {
        Context context = activity.getApplicationContext();
        if (printToast) {
            XXPermissions.gotoPermissionSettings(activity, false);
        } else {
            if (!Settings.canDrawOverlays(context)) {
                // Requires permission
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
                activity.startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
            }
        }
    }

    public static boolean isAospEmulator() {
        // Compares the lower-cased model name, which does not depend on the device locale.
        return Build.MODEL.toLowerCase(Locale.ROOT).contains("aosp on");
    }

    public static String getShortVersionName(Context context) {
        String versionWithBranch = getVersionName(context);
        // Cuts the version name at the first "(", so "2.3.1(main)" becomes "2.3.1"; a name without
        // "(" or starting with it comes back whole.
        int index = versionWithBranch.indexOf("(");
        if (index > 0 && index < versionWithBranch.length()) {
            return versionWithBranch.substring(0, index);
        }
        return versionWithBranch;
    }

    public static boolean isPixelDevice() {
        return Build.MODEL.toLowerCase(Locale.ROOT).contains("pixel") || isAospEmulator();
    }

    public static AudioManager getAudioManager() {
        if (audioManager == null) {
            // getAudioManager also feeds getMaxVolume, getVolumePercent and the volume steps;
            // after clearAudioManager the next call fetches the service again.
            audioManager = (AudioManager) AppContext.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    public static boolean isRedmiK20Pro() {
        String model = Build.MODEL; // 获取设备型号
        boolean result = model != null && model.contains("Redmi K20 Pro");
        XLog.debug(TAG, "isRedmiK20 model:" + model + " result:" + result);
        return result;
    }

    private static String getExternalDir(String type) {
        File externalFilesDir = AppContext.getInstance().getContext().getExternalFilesDir(type);
        // getExternalFilesDir returns null when shared storage is unavailable, and the cache
        // directory is used instead.
        return externalFilesDir != null ? externalFilesDir.getPath() : AppContext.getInstance().getContext().getCacheDir().getAbsolutePath();
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static String getRemoteAddress(Channel channel) {
        InetSocketAddress isa = (InetSocketAddress) channel.remoteAddress();
        return isa.getAddress().getHostAddress() + ":" + isa.getPort();
    }

    /**
     * hideSoftInputFromWindow returns whether the hide request was accepted; only then does this
     * method also call toggleKeyboard, and it returns true.
     */
    public static boolean hideSoftInput(View view) {
        InputMethodManager imm = getInputMethodManager();
        if (imm.hideSoftInputFromWindow(view.getWindowToken(), 0)) {
            toggleKeyboard();
            return true;
        }
        return false;
    }

    /**
     * When isChromeOs is true, reads the host address from a system property and packs it with
     * ipStringToInt; an empty property or any other device falls back to the cached Wi-Fi address.
     */
    public static int getDeviceIp() {
        if (isChromeOs(AppContext.getInstance().getContext())) {
            String ip = SystemProperties.get("arc.net.ipv4.host_address", "");
            XLog.debug(TAG, "ip: " + ip);
            if (!TextUtils.isEmpty(ip)) {
                return ipStringToInt(ip);
            }
        }

        return getIpAddress();
    }

    public static boolean isSamsung() {
        String manufacturer = Build.BRAND;
        // Matches Build.BRAND case-insensitively, and an empty brand gives false.
        return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().contains("samsung");
    }

    public static String getCtcpDir() {
        if (ctcpDir == null) {
            ctcpDir = getFilesSubDir("ctcp");
        }
        return ctcpDir;
    }

    /**
     * Returns true after showing the lock-mode hint toast when lock mode is both enabled and
     * currently locked; a true result tells the caller to stop the request.
     */
    public static boolean checkLockModeAndNotify(Context context) {
        IConnectModeManager modeManager = AppContext.getConnectModeManager();
        if (modeManager.isLockModeEnabled() && modeManager.isLocked()) {
            ToastUtils.show(context, R.string.lock_mode_request_hint);
            return true;
        }
        return false;
    }

    public static int getVolumePercent() {
        return toVolumePercent(getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    public static boolean isServiceRunning(ActivityManager manager, String className) {
        // Integer.MAX_VALUE puts no cap on the list size; each entry's class name is compared in
        // full with the given name.
        List<ActivityManager.RunningServiceInfo> infos = manager.getRunningServices(Integer.MAX_VALUE);
        if (infos == null || infos.isEmpty()) {
            return false;
        }
        for (int i = 0; i < infos.size(); i++) {
            String name = infos.get(i).service.getClassName().toString();
            if (name.equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static String getDeviceModel() {
        // Build.MODEL is a static field, so the new Build instance only serves as the way to reach
        // it, and the value is cached.
        if (deviceModel == null) {
            Build build = new Build();
            deviceModel = build.MODEL;
        }
        return deviceModel;
    }

    public static boolean isServiceRunningIn(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return isServiceRunning(manager, serviceName);
    }

    private static String getFilesSubDir(String type) {
        // Unlike getExternalDir, this falls back to the internal files directory, which the system
        // does not clear.
        File externalFilesDir = AppContext.getInstance().getContext().getExternalFilesDir(type);
        if (externalFilesDir != null) {
            return externalFilesDir.getPath();
        }

        return AppContext.getInstance().getContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Only the Wi-Fi network type is checked, so mobile data alone does not count; when its
     * NetworkInfo is missing or disconnected, the SSID-based isWifiConnected check decides.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return isWifiConnected();
        }
        return true;
    }

    public static String getDocumentDir() {
        if (documentDir == null) {
            documentDir = getExternalDir("document");
        }
        return documentDir;
    }

    public static boolean isWifiEnabled() {
        final WifiManager mgr = getWifiManager();
        // Check whether the wifi is enabled or not.
        return mgr.isWifiEnabled();
    }

    public static String getDownloadApkDir() {
        if (downloadApkDir == null) {
            downloadApkDir = getFilesSubDir("download_apk");
        }
        return downloadApkDir;
    }

    public static boolean isAboveAndroid8() {
        // The comparison is strict, so API level 26 itself gives false and only later levels give
        // true.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.O;
    }

    /**
     * Field.toString ends with the declaring class and field name, for example "private int
     * com.x.Foo.count", so the check on "." plus the name matches only the whole name. Only fields
     * declared on this class are searched, not those of superclasses, and NoSuchElementException
     * signals no match.
     */
    public static Field getDeclaredFieldByName(Class<?> aClass, String name) {
        final Field[] fields = aClass.getDeclaredFields();
        for (Field field : fields) {
            final String string = field.toString();
            if (string.endsWith("." + name)) {
                return field;
            }
        }
        throw new NoSuchElementException();
    }

    public static void clearAudioManager() {
        // The next getAudioManager call fetches a fresh service from AppContext's context.
        audioManager = null;
    }

    /**
     * Returns "" when the package lookup fails or the version name is null or empty.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            XLog.error(TAG, "VersionInfo Exception" + e);
        }
        return versionName;
    }

    public static void clearInputMethodManager() {
        // The next getInputMethodManager call fetches a fresh service.
        inputMethodManager = null;
    }

    public static String getGatewayIp() {
        WifiManager mWifiManager = (WifiManager) AppContext.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);
        int i = mWifiManager.getDhcpInfo().gateway;
        return intToIp(i);
    }

    public static void refreshWifiInfo() {
        // Replaces the snapshot that getIpAddress, getWifiName and getDeviceIp read.
        cachedWifiInfo = getWifiManager().getConnectionInfo();
    }

    public static String getImageDir() {
        if (imageDir == null) {
            imageDir = getExternalDir("image");
        }
        return imageDir;
    }

    public static void setFullscreen(Activity activity) {
        // Sets FLAG_FULLSCREEN using the same value as both flag and mask, which hides the status
        // bar for this window.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static InputMethodManager getInputMethodManager() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) AppContext.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return inputMethodManager;
    }

    /**
     * Overrides the density of both the application and the activity display metrics so that dp
     * values scale from a 375 x 812 dp design; this is skipped when isChromeOs is true.
     */
    public static void setCustomDensity(Activity activity) {
        if (isChromeOs(activity)) {
            XLog.debug(TAG, "Running on chrome OS, don't set custom density.");
            return;
        }

        DisplayMetrics appDisplayMetrics = activity.getApplication().getResources().getDisplayMetrics();
        float targetDensity;
        float targetScaledDensity;
        int targetDensityDpi;
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(point);
        int width = point.x;
        int height = point.y;
        // Width and height are swapped so the short side counts as width whatever the orientation.
        if (width > height) {
            width = point.y;
            height = point.x;
        }

        float ratio = 1.0f * height / width;
        // Screens taller than about 16:9 scale by width, others by height; for example 1080 x 2340
        // has a ratio of 2.17, giving density 1080 / 375 = 2.88 and densityDpi 460, while 1536 x
        // 2048 scales by height to 2.52 and densityDpi 403.
        boolean isBaseOnWidth = ratio > 1.78f;
        XLog.debug(TAG, "setCustomDensity ratio:" + ratio + " isBaseOnWidth:" + isBaseOnWidth + " width:" + width + " height:" + height);
        targetDensity = isBaseOnWidth ? width / 375f : height / 812f;
        // scaledDensity equals density, so text scales like other dp values and the user's font
        // scale is not applied.
        targetScaledDensity = targetDensity;
        targetDensityDpi = (int) (160 * targetDensity);

        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaledDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;
        // The activity keeps its own copy of the metrics, so it is set too, and resources read
        // through either source use the new density.
        DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
    }

    private static int getLocationMode(Context context) {
        // LOCATION_MODE_OFF is the default returned when the setting is missing.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
    }

    public static void volumeDown() {
        // Lowers the music stream by one step with no feedback tone or vibration, mirroring
        // volumeUp.
        getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }
}

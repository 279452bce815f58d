/*
 * A broad system-control surface. Firmware download, verification and upgrade, and APK install,
 * report through ResultListener. It also covers power-task scheduling, shell commands, hardware
 * tests, and many device queries and setters, a large share of them deprecated. Registration
 * methods come with matching removals: registerListener/unregisterListener,
 * addUpgradeListener/removeUpgradeListener, setDownloadListener/removeDownloadListener and
 * setUpgradeResultCallback/removeUpgradeResultCallback. schedulePowerTask returns an int, and
 * getPowerTask, updatePowerTask and clearPowerTask each take an int.
 */
package app.device;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvivex.sdk.model.SDKCallback;
import com.renvivex.sdk.model.SDKHardwareTestType;
import com.renvivex.sdk.model.SDKLauncherMode;
import com.renvivex.sdk.model.SDKPCStatus;
import com.renvivex.sdk.model.SDKPowerControlTask;
import com.renvivex.sdk.model.SDKShellResult;
import com.renvivex.sdk.model.SDKUSBSource;
import com.renvivex.sdk.model.SDKUpgradeResult;
import com.renvivex.sdk.model.SDKUpgradeType;
import com.renvivex.sdk.model.SDKUsbItem;

import java.util.List;

public interface SystemController {
    /**
     * Deprecated members are still part of the contract, so every implementation must provide
     * them, and compilers warn callers that use them.
     */
    @Deprecated
    String getSerialNumber();

    boolean isSlotAvailable(int index);

    @Deprecated
    void reloadConfig();

    @Deprecated
    boolean isPowerConnected();

    /**
     * Returns the size as an int array. The element order and array length are set by the
     * implementation.
     */
    int[] getDisplaySize();

    /**
     * Test output is delivered as a byte array through a DataCallback rather than returned.
     */
    void runHardwareTest(SDKHardwareTestType type, DataCallback<byte[]> cb);

    @Deprecated
    boolean isDeviceReady();

    @Deprecated
    boolean isUsbConnected();

    @Deprecated
    String getHardwareVersion();

    @Deprecated
    String getMacAddress();

    @Deprecated
    void setDisplayFlags(boolean v, boolean v2);

    @Deprecated
    void closeSession();

    /**
     * Pairs with unregisterListener, which takes the same ResultListener instance.
     */
    void registerListener(ResultListener cb);

    /**
     * Completion is reported through the SDK finished callback rather than a return value, and the
     * force flag is the only other input.
     */
    void initSystem(boolean force, SDKCallback.OnInitSystemFinished cb);

    @Deprecated
    String getSystemUuid();

    @Deprecated
    SDKUSBSource getUsbSource();

    @Deprecated
    String getProductName();

    @Deprecated
    SDKLauncherMode getLauncherMode();

    String readFile(String key);

    void unregisterListener(ResultListener cb);

    /**
     * The int parameter is named minutes. How zero or negative values behave is up to the
     * implementation.
     */
    void scheduleCheck(ResultListener cb, int minutes);

    @Deprecated
    void setLedEnabled(boolean enabled);

    /**
     * upgradeFirmware, downloadFirmware, verifyFirmware and installApk each take a string and a
     * ResultListener and return nothing, so their outcomes arrive as SDKUpgradeResult values
     * through the listener.
     */
    void upgradeFirmware(String path, ResultListener cb);

    @Deprecated
    String getBootVersion();

    void reboot();

    @Deprecated
    void setBrightness(int v);

    /**
     * Undone by removeUpgradeListener.
     */
    void addUpgradeListener(ResultListener cb);

    void wakeUp();

    @Deprecated
    boolean isAdbEnabled();

    @Deprecated
    boolean isNetworkConnected();

    boolean isSameSignature(String a, String b);

    @Deprecated
    String getBoardName();

    @Deprecated
    String getCpuInfo();

    @Deprecated
    void setDeviceLabel(String value);

    @Deprecated
    String getBuildNumber();

    void installApk(String path, ResultListener cb);

    @Deprecated
    void setKeepScreenOn(boolean enabled);

    @Deprecated
    void setSecureBoot(boolean enabled);

    @Deprecated
    void setDebugLogging(boolean enabled);

    @Deprecated
    Bitmap captureScreen(Context ctx, boolean fitContent);

    @Deprecated
    void setSleepMode(boolean enabled);

    @Deprecated
    String getVendorName();

    @Deprecated
    void clearCache();

    @Deprecated
    void syncTime();

    @Deprecated
    void setAutoBrightness(boolean enabled);

    @Deprecated
    void setAdbEnabled(boolean enabled);

    @Deprecated
    boolean isTouchCalibrated();

    void reset();

    @Deprecated
    void setUsbSource(SDKUSBSource source);

    boolean isFeatureSupported(String feature);

    boolean isValidPath(String path);

    @Deprecated
    String getModelCode();

    @Deprecated
    String getProperty(String key);

    @Deprecated
    String getFirmwareVersionInfo();

    @Deprecated
    boolean isBrightnessSupported();

    @Deprecated
    String getOsVersion();

    SDKPowerControlTask getPowerTask(int v);

    @Deprecated
    String getKernelVersion();

    @Deprecated
    boolean isRooted();

    @Deprecated
    boolean isCameraEnabled();

    /**
     * Progress is returned here on request; it can also be pushed to a ProgressListener registered
     * with setProgressCallback.
     */
    int getUpgradeProgress();

    void setVolumeLevel(int v);

    @Deprecated
    void setSystemLocale(String locale);

    @Deprecated
    List<SDKUsbItem> listUsbDevices();

    @Deprecated
    Bitmap captureDefaultScreen(Context ctx);

    @Deprecated
    void setScreenOn(boolean enabled);

    @Deprecated
    String getLauncherVersion();

    void clearPowerTask(int v);

    @Deprecated
    int getVolumeLevel();

    @Deprecated
    int getRetryCount();

    @Deprecated
    String getCpuArch();

    boolean isPackageInstalled(String pkg);

    boolean toggleDeveloperMode(boolean enabled);

    @Deprecated
    String getSdkVersion();

    /**
     * Returns an int. updatePowerTask, called with an int and a task, reports its outcome as a
     * boolean.
     */
    int schedulePowerTask(SDKPowerControlTask task);

    void setProgressCallback(ProgressListener cb);

    @Deprecated
    boolean isUsbDebugging();

    @Deprecated
    Bitmap captureWindowFull(Context ctx, boolean fitContent, boolean v);

    void stopUpgrade();

    @Deprecated
    void setNetworkFlags(boolean v, boolean v2);

    void downloadFirmware(String url, ResultListener cb);

    @Deprecated
    boolean isBootloaderUnlocked();

    @Deprecated
    String getDeviceKey();

    @Deprecated
    void setHostUrl(String url);

    boolean updatePowerTask(int v, SDKPowerControlTask task);

    @Deprecated
    boolean isScreenOn();

    @Deprecated
    SDKPCStatus getPcStatus();

    void removeUpgradeListener(ResultListener cb);

    void removeDownloadListener(ResultListener cb);

    @Deprecated
    int writeBuffer(byte[] data);

    /**
     * Returns the command's result directly rather than through a listener, so a call may block
     * until the result is ready.
     */
    SDKShellResult runShell(String command);

    void setPowerListener(ResultListener cb);

    void verifyFirmware(String path, ResultListener cb);

    void shutdownSystem();

    void flushLogs();

    boolean isRemoteControlEnabled();

    void setDownloadListener(ResultListener cb);

    void restartSystem();

    /**
     * Unlike ResultListener, UpgradeTypeListener also receives which upgrade type produced the
     * result.
     */
    void setUpgradeResultCallback(UpgradeTypeListener cb);

    void removeUpgradeResultCallback(UpgradeTypeListener cb);

    interface UpgradeTypeListener {
        void onUpgradeResult(SDKUpgradeType upgradeType, SDKUpgradeResult result);
    }

    /**
     * A single-method listener shared by the firmware, install, download, power and registration
     * methods above.
     */
    interface ResultListener {
        void onResult(SDKUpgradeResult result);
    }

    /**
     * Receives one int progress value per call.
     */
    interface ProgressListener {
        void onProgress(int v);
    }
}

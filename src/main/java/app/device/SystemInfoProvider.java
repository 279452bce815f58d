/*
 * Read-only queries for device identity, build and software versions, hardware and self-check
 * data, and two boolean state checks. Every method here takes no parameters, so caching and
 * refresh are left to the implementation.
 */
package app.device;

import com.renvivex.sdk.model.SDKHardwareInfo;
import com.renvivex.sdk.model.SDKLauncherMode;
import com.renvivex.sdk.model.SDKSelfCheckInfo;
import com.renvivex.sdk.model.SDKSystemInfo;

public interface SystemInfoProvider {
    String getVendor();

    String getBrand();

    String getChipset();

    boolean isRootedDevice();

    String getOsName();

    String getTimeZoneName();

    String getVersionName();

    String getDeviceKey();

    SDKLauncherMode getLauncherMode();

    String getBootloader();

    String getBuildTypeInfo();

    String getDeviceModel();

    String getPanelType();

    String getMemorySize();

    /**
     * One of four methods here that return SDK model types rather than strings or booleans.
     */
    SDKSystemInfo getSystemInfo();

    String getAndroidVersion();

    String getKernel();

    String getHostName();

    SDKSelfCheckInfo getSelfCheckInfo();

    SDKHardwareInfo getHardwareInfo();

    String getCodename();

    String getManufacturer();

    boolean isDevMode();

    String getProductLine();

    String getSecurityPatch();

    String getSdkLevel();

    String getRegionCode();
}

/*
 * Getters and setters for device configuration values, plus three shared integer duration
 * constants. Implementations decide how values are stored and when a setter takes effect.
 */
package app.device;

import com.renvivex.sdk.model.SDKIrNotifyState;

public interface DeviceSettings {
    /**
     * Interface fields are implicitly public static final compile-time constants, so callers
     * compile the value into their own code and must be rebuilt if it changes. In decimal this is
     * 180.
     */
    int DEFAULT_DURATION = 0xB4;
    /**
     * 120 in decimal, less than DEFAULT_DURATION.
     */
    int SHORT_DURATION = 0x78;
    /**
     * 59940 in decimal, the largest of the three duration constants.
     */
    int MAX_DURATION = 0xEA24;

    String getFirmwareVersion();

    boolean isAutoStart();

    void setAutoStart(boolean enabled);

    void setWakeOnLan(boolean enabled);

    void setDeviceName(String value);

    void setDeviceCode(String value);

    int getBrightness();

    void setHostName(String value);

    void setServerUrl(String value);

    void setAccessToken(String value);

    void setVolume(int value);

    void setLanguage(String value);

    void resetSettings();

    boolean isCalibrated();

    String getUpdateChannel();

    void setNightMode(boolean enabled);

    boolean isOnline();

    void setRegion(String value);

    String getTimeZone();

    void setAutoUpdate(boolean enabled);

    String getAppVersion();

    int getRetryCount();

    String getDeviceSecret();

    /**
     * Takes the same SDK model type that getIrNotifyState returns.
     */
    void setIrNotifyState(SDKIrNotifyState state);

    boolean isRemoteEnabled();

    String getLocale();

    SDKIrNotifyState getIrNotifyState();

    String getSsid();

    void setKeepAlive(boolean enabled);

    boolean isLogEnabled();
}

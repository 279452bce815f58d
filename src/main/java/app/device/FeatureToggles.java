/*
 * Paired setters and queries for device feature switches. Most setters take a second requestStatus
 * flag; setHdmiEnabled takes only the enabled value.
 */
package app.device;

public interface FeatureToggles {
    /**
     * The interface does not define what requestStatus means. Each two-flag setter is followed by
     * its matching boolean query, such as isWifiEnabled here.
     */
    void setWifiState(boolean enabled, boolean requestStatus);

    boolean isWifiEnabled();

    void setBluetoothState(boolean enabled, boolean requestStatus);

    boolean isBluetoothEnabled();

    void setNfcState(boolean enabled, boolean requestStatus);

    boolean isNfcEnabled();

    void setMuteState(boolean enabled, boolean requestStatus);

    boolean isMuted();

    void setHdmiEnabled(boolean enabled);

    boolean isHdmiEnabled();

    void setLockState(boolean enabled, boolean requestStatus);

    boolean isLocked();

    void setTouchState(boolean enabled, boolean requestStatus);

    boolean isTouchEnabled();

    void setPowerSavingState(boolean enabled, boolean requestStatus);

    boolean isPowerSaving();

    void setAirplaneState(boolean enabled, boolean requestStatus);

    boolean isAirplaneMode();
}

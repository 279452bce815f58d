/*
 * Contract for a remote screen-control session, covering connection details (host, port, password,
 * timeout), device identity, supported keys and many on/off state flags, several of which have
 * only a getter.
 */
package app.screen;

import com.renvivex.easiair.protocol.remotecontrol.ScreenControlResponse;

public interface AppConfig {
    String getDeviceName();

    void setDeviceName(String deviceName);

    void setDeviceId(String deviceId);

    void setSupported(boolean supported);

    boolean isSupported();

    boolean isScreenOn();

    void setScreenOn(boolean screenOn);

    boolean isPaired();

    void setPassword(String password);

    void pressKey(int keyCode);

    void setRecording(boolean recording);

    void setVolume(int volume);

    void setLocked(boolean locked);

    void setVisible(boolean visible);

    void setHost(String host);

    void setPort(int port);

    /**
     * Key support is exposed two ways: as protocol SupportKey objects here, and by int key code
     * through supportsKey and getKeyCodes.
     */
    void setSupportKeys(ScreenControlResponse.SupportKey[] supportKeys);

    int getVolume();

    byte getFlags();

    /**
     * Flags travel as a single byte, with a matching getter and setter.
     */
    void setFlags(byte flags);

    void setAwake(boolean awake);

    void setStreaming(boolean streaming);

    String getHost();

    int getPort();

    String getPassword();

    int getTimeout();

    boolean supportsKey(int keyCode);

    boolean isReady();

    boolean isLocked();

    String getSessionId();

    ScreenControlResponse.SupportKey[] getSupportKeys();

    int getWidth();

    int getHeight();

    int[] getKeyCodes();

    /**
     * Height has a setter, while width can only be read.
     */
    void setHeight(int height);

    boolean isStreaming();

    boolean isDebugging();

    boolean isOverlay();

    boolean isMuted();

    boolean isLandscape();

    boolean isSecure();

    boolean isEnabled();

    boolean isAwake();

    boolean isConnected();

    boolean isMirroring();

    boolean isVisible();

    boolean isRecording();

    int getCode();
}

/*
 * Queries for PC status, power, hardware info and boot strategy, a boot-strategy setter, and
 * refresh, clearCache and shutdown operations.
 */
package app.device;

import com.renvivex.sdk.model.HardwareInfo;
import com.renvivex.sdk.model.SDKPCStatus;
import com.renvivex.sdk.model.SDKPcBootStrategy;

public interface PcStatusProvider {
    void setBootStrategy(SDKPcBootStrategy strategy);

    SDKPCStatus getPcStatus();

    SDKPcBootStrategy getBootStrategy();

    void refresh();

    HardwareInfo getHardwareInfo();

    void clearCache();

    boolean isPcOn();

    void shutdown();
}

/*
 * Read access to network addresses, connectivity and bridge state, a check of a target string
 * against a whitelist, and refreshNetwork to query again.
 */
package app.device;

import com.renvivex.sdk.model.SDKBridgeState;
import com.renvivex.sdk.model.SDKNetworkInfo;

public interface NetworkBridgeInfo {
    String getIpAddress();

    boolean isBridgeConnected();

    SDKNetworkInfo getNetworkInfo();

    boolean isWhitelisted(String target);

    boolean hasInternet();

    String getMacAddress();

    void refreshNetwork();

    SDKBridgeState getBridgeState();

    String getGateway();
}

package com.renvivex.easiair.protocol.remotedesktop;

import com.renvivex.easiair.protocol.WindowSize;

/**
 * The desktop request with the client's screen size and the relay it offers.
 */
public class RemoteDesktopRequest extends WindowSize {

    /**
     * Null until set, so a request without a relay offer carries no relayConfig.
     */
    private RelayConfig relayConfig;

    public RelayConfig getRelayConfig() {
        return relayConfig;
    }

    public void setRelayConfig(RelayConfig relayConfig) {
        this.relayConfig = relayConfig;
    }
}

package com.renvivex.easiair.protocol.remotedesktop;

/**
 * The relay a client offers to pass the desktop stream on to other clients of its network.
 */
public class RelayConfig {

    private boolean enable;

    private String relayIp;

    private int relayPort;

    private int maxLoads;

    private String gateway;

    private boolean wifi6Support;

    private String wifiSsid;

    private String wifiBssid;

    private boolean ethernet;

    /**
     * Only enable is set here; other fields keep null, 0 or false until their setters run.
     */
    public RelayConfig(boolean enable) {
        this.enable = enable;
    }

    /**
     * Names the network the relay is on: the gateway for ethernet, else the Wi-Fi BSSID, falling
     * back to the SSID.
     */
    public String getNetworkIdentifier() {
        // Ethernet wins even when Wi-Fi fields are also set.
        if (ethernet) {
            // A null gateway gives "ethernet:null", since string concatenation writes null as
            // text.
            return "ethernet:" + gateway;
        }
        // BSSID is preferred; with both BSSID and SSID null the result is "wifi:null".
        return "wifi:" + (wifiBssid != null ? wifiBssid : wifiSsid);
    }

    public String getRelayIp() {
        return relayIp;
    }

    public int getRelayPort() {
        return relayPort;
    }

    public String getWifiBssid() {
        return wifiBssid;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public boolean isEthernet() {
        return ethernet;
    }

    public void setEthernet(boolean ethernet) {
        this.ethernet = ethernet;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setMaxLoads(int maxLoads) {
        this.maxLoads = maxLoads;
    }

    public void setRelayIp(String relayIp) {
        this.relayIp = relayIp;
    }

    public void setRelayPort(int relayPort) {
        this.relayPort = relayPort;
    }

    public void setWifi6Support(boolean wifi6Support) {
        this.wifi6Support = wifi6Support;
    }

    public void setWifiBssid(String wifiBssid) {
        this.wifiBssid = wifiBssid;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }
}

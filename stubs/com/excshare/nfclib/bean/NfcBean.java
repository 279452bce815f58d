// Stand-in for the NFC library's tag payload (com.excshare.nfclib, not served by any registry): the receiver's hotspot and command address read from a tag.
package com.excshare.nfclib.bean;

public class NfcBean {

    private final String ssid;
    private final String password;
    private final String apIp;
    private final int port;

    public NfcBean(String ssid, String password, String apIp, int port) {
        this.ssid = ssid;
        this.password = password;
        this.apIp = apIp;
        this.port = port;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getApIp() {
        return apIp;
    }

    public int getPort() {
        return port;
    }
}

package com.renvivex.easiair.protocol.remotedesktop;

import com.renvivex.easiair.protocol.Message;

/**
 * Tells the receiver where to send the desktop stream: a client address and port.
 */
public class CastStartRequest extends Message {

    /**
     * Kept as the string given; it is not parsed or validated here.
     */
    private String clientIp;

    /**
     * The client's port, where the receiver sends the desktop stream.
     */
    private int port;

    public String getClientIp() {
        return clientIp;
    }

    public int getPort() {
        return port;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setPort(int port) {
        this.port = port;
    }
}

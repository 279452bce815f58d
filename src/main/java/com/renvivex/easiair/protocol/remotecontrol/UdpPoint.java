package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/**
 * A pointer packet; the command id tells the event. x and y are in remote units, timeStamp counts
 * milliseconds from the start of the control session.
 */
public class UdpPoint extends Message {

    /**
     * Remote units, not pixels of the client's screen; the same fields serve every pointer event.
     */
    private double x;

    private double y;

    private int enable;

    /**
     * An int of milliseconds wraps after 2^31 ms, about 24.8 days in.
     */
    private int timeStamp;

    private int port;

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getEnable() {
        return enable;
    }

    public int getPort() {
        return port;
    }
}

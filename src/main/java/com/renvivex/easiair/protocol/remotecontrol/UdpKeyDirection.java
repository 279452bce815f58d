package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/**
 * A remote key packet; timeStamp counts milliseconds from the start of the control session.
 */
public class UdpKeyDirection extends Message {

    /**
     * Stored as given; the direction value is not checked here.
     */
    private int direction;

    /**
     * An int of milliseconds wraps after 2^31 ms, about 24.8 days in.
     */
    private int timeStamp;

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getDirection() {
        return direction;
    }
}

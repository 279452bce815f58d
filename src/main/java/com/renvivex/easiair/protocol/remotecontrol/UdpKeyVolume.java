package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/**
 * A remote key packet; timeStamp counts milliseconds from the start of the control session.
 */
public class UdpKeyVolume extends Message {

    /**
     * Stored as given; neither sign nor size of increment is checked here.
     */
    private int increment;

    /**
     * An int of milliseconds wraps after 2^31 ms, about 24.8 days in.
     */
    private int timeStamp;

    public void setIncrement(int increment) {
        this.increment = increment;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getIncrement() {
        return increment;
    }
}

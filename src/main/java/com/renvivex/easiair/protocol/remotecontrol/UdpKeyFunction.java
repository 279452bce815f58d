package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/**
 * A remote key packet; timeStamp counts milliseconds from the start of the control session.
 */
public class UdpKeyFunction extends Message {

    /**
     * Stored as given; the function value is not checked here.
     */
    private int function;

    /**
     * An int of milliseconds wraps after 2^31 ms, about 24.8 days in.
     */
    private int timeStamp;

    public void setFunction(int function) {
        this.function = function;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getFunction() {
        return function;
    }
}

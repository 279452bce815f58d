package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

/**
 * How long the receiver took to start showing a mirroring stream.
 */
public class MirrorStartStatisticsMessage extends Message {

    /**
     * Milliseconds from the request to the stream connection.
     */
    private long connectCost;

    /**
     * Milliseconds from the request to the first frame shown.
     */
    private long firstFrameCost;

    /**
     * Example: connectCost 300 and firstFrameCost 800 mean 500 ms passed between connecting and
     * the first frame.
     */
    public long getConnectCost() {
        return connectCost;
    }

    public void setConnectCost(long connectCost) {
        this.connectCost = connectCost;
    }

    public long getFirstFrameCost() {
        return firstFrameCost;
    }

    public void setFirstFrameCost(long firstFrameCost) {
        this.firstFrameCost = firstFrameCost;
    }
}

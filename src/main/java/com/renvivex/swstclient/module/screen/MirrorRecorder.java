package com.renvivex.swstclient.module.screen;

import com.renvivex.easiair.protocol.screen.MirrorStartStatisticsMessage;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.util.EventTracker;

/**
 * Records how long a mirroring session took to start, from the receiver's statistics.
 */
public class MirrorRecorder {

    public static final MirrorRecorder INSTANCE = new MirrorRecorder();

    /**
     * requestTime: when the session was requested (System.currentTimeMillis()).
     */
    public void receiveServerResponse(MirrorStartStatisticsMessage message, Long requestTime) {
        long total = requestTime == null ? -1 : System.currentTimeMillis() - requestTime;
        XLog.info("MirrorRecorder", "mirroring started: connect " + message.getConnectCost() + " ms, first frame "
                + message.getFirstFrameCost() + " ms, " + total + " ms in all");
        EventTracker.trackEventParam("client_mirror_start_cost", "first_frame_ms", String.valueOf(message.getFirstFrameCost()));
    }
}

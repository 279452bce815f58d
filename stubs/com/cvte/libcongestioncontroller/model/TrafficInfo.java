// Stand-in for the maker's congestion-controller library (com.cvte.libcongestioncontroller, not served by any registry): a traffic report, graded from the round trip to the receiver.
package com.cvte.libcongestioncontroller.model;

public class TrafficInfo {

    private final long roundTripMs;
    private final TrafficNetworkStatus trafficStatus;

    public TrafficInfo(long roundTripMs) {
        this.roundTripMs = roundTripMs;
        if (roundTripMs < 100) {
            trafficStatus = TrafficNetworkStatus.Excellent;
        } else if (roundTripMs < 300) {
            trafficStatus = TrafficNetworkStatus.Good;
        } else {
            trafficStatus = TrafficNetworkStatus.Poor;
        }
    }

    public TrafficNetworkStatus getTrafficStatus() {
        return trafficStatus;
    }

    @Override
    public String toString() {
        return "TrafficInfo{rtt=" + roundTripMs + "ms, " + trafficStatus + "}";
    }
}

// Stand-in for the maker's congestion-controller library (com.cvte.libcongestioncontroller, not served by any registry): the graded network status.
package com.cvte.libcongestioncontroller.model;

public enum TrafficNetworkStatus {
    Unknown, Excellent, Good, Poor
}

// Stand-in for the maker's congestion-controller library (com.cvte.libcongestioncontroller, not served by any registry): the callback that receives its traffic reports.
package com.cvte.libcongestioncontroller;

import com.cvte.libcongestioncontroller.model.TrafficInfo;

public interface NetworkChangeCallback {

    void onNetworkChanged(TrafficInfo trafficInfo);
}

/*
 * Receives the result of each periodic discoverServices request and only logs it, so neither
 * outcome changes any discovery state.
 */
package com.renvivex.swstclient.discover;

import android.net.wifi.p2p.WifiP2pManager;

import com.renvivex.log.loglib.XLog;

class DiscoverServicesListener implements WifiP2pManager.ActionListener {
    final WifiDirectManager wifiDirectManager;

    DiscoverServicesListener(WifiDirectManager wifiDirectManager) {
        this.wifiDirectManager = wifiDirectManager;
    }

    @Override
    public void onSuccess() {
        XLog.debug("WfdManager", "discoverServices onSuccess:");
    }

    @Override
    public void onFailure(int reason) {
        // A failure is not retried here; the next interval round requests again.
        XLog.debug("WfdManager", "discoverServices onFailure:" + reason);
    }
}

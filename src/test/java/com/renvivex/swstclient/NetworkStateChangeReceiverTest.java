/*
 * Checks that NetworkStateChangeReceiver reports Wi-Fi network state broadcasts to its listener
 * only when connectivity changes, so repeated states bring no further notice.
 */
package com.renvivex.swstclient;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateChangeReceiverTest {

    @Test
    public void eachWifiChangeIsReportedOnce() {
        NetworkStateChangeReceiver receiver = new NetworkStateChangeReceiver();
        List<Boolean> notices = new ArrayList<>();
        receiver.setOnNetworkStateChangeListener(notices::add);
        // Six broadcasts are expected to give just three notices, true, false, true: each repeat
        // adds nothing, and CONNECTING followed by DISCONNECTED gives one false.
        NetworkInfo.State[] states = {NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTING,
                NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED};
        for (NetworkInfo.State state : states) {
            // The detailed state is looked up by the coarse state's name, and each State used here
            // has a DetailedState of the same name; the info is marked available.
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                    ConnectivityManager.TYPE_WIFI, 0, true, state);
            receiver.onReceive(RuntimeEnvironment.getApplication(),
                    new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        }
        assertEquals(Arrays.asList(true, false, true), notices);
    }
}

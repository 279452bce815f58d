package com.renvivex.swstclient.logic;

import static org.junit.Assert.assertEquals;

import com.cvte.libcongestioncontroller.NetworkChangeCallback;
import com.cvte.libcongestioncontroller.model.TrafficNetworkStatus;
import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.HeartbeatAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatLogicTest {

    @Test
    public void signalLevelFollowsTheHeartbeatRoundTrip() throws Exception {
        ConnectHelper helper = ConnectHelper.connected("--heartbeat-delay", "400");
        try {
            List<TrafficNetworkStatus> levels = new CopyOnWriteArrayList<>();
            // Registered as the main screen's view model registers itself.
            HeartbeatAction<NetworkChangeCallback> register = new HeartbeatAction<>(HeartbeatAction.ACTION_REGISTER_NETWORK_MONITOR,
                    info -> levels.add(info.getTrafficStatus()));
            EventBus.getInstance().post(register);
            ConnectHelper.await(() -> !levels.isEmpty());
            assertEquals(TrafficNetworkStatus.Poor, levels.get(0));
        } finally {
            helper.tearDown();
        }
    }
}

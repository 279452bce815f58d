/*
 * Drives WifiDirectManager on the JVM through a Robolectric shadow of WifiP2pManager that keeps
 * the listeners the manager registers and counts its service discoveries. Tests feed DNS-SD TXT
 * records and channel loss straight into those kept listeners, and send connection broadcasts
 * through the application. Rx computation timers run on a TestScheduler and Android callbacks on
 * the paused main looper, so advance() moves both by the same number of seconds. Each test starts
 * with discovery already running from setUp, and tearDown stops it before the Rx hooks are reset.
 */
package com.renvivex.swstclient.discover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectManagerTest.ServiceDiscoveryShadow.class)
public class WifiDirectManagerTest {

    /** The host's part: Robolectric's Wi-Fi P2P shadow, with the DNS-SD service discovery it lacks. */
    @Implements(WifiP2pManager.class)
    public static class ServiceDiscoveryShadow extends ShadowWifiP2pManager {
        /**
         * Static, so a test can reach the listeners of the manager built in setUp; each new
         * registration overwrites the one before.
         */
        static WifiP2pManager.DnsSdTxtRecordListener txtListener;
        static WifiP2pManager.ChannelListener channelListener;
        /**
         * Counts discoverServices calls that came with a channel; it is static and outlives a
         * test, so setUp zeroes it.
         */
        static int discoveries;

        @Implementation
        protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
            // The manager's channel-loss listener is kept so a test can call onChannelDisconnected
            // itself.
            channelListener = listener;
            return super.initialize(context, looper, listener);
        }

        @Implementation
        protected void setDnsSdResponseListeners(WifiP2pManager.Channel channel, WifiP2pManager.DnsSdServiceResponseListener services,
                                                 WifiP2pManager.DnsSdTxtRecordListener txt) {
            txtListener = txt;
        }

        /**
         * Empty bodies: these calls do nothing here, which is all the tests need from them.
         */
        @Implementation
        protected void addServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
        }

        @Implementation
        protected void discoverServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // A discovery asked for before initChannel has given a channel throws here instead of
            // being counted.
            if (channel == null) {
                throw new IllegalArgumentException("Channel needs to be initialized");
            }
            discoveries++;
        }

        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }

        @Implementation
        protected void clearServiceRequests(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestScheduler clock = new TestScheduler();
    private final List<String> events = new ArrayList<>();
    private WifiDirectManager manager;

    @Before
    public void setUp() {
        ServiceDiscoveryShadow.discoveries = 0;
        // Set before the manager is built and started, so its computation timers run only when the
        // test advances clock, and io work runs at once on the calling thread.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        manager = new WifiDirectManager(app);
        manager.initChannel(app);
        manager.setDiscoverCallback(new WifiDirectManager.DiscoverCallback() {
            @Override
            public void onDeviceFound(Map<String, String> map) {
                events.add("found " + map.get("name") + " " + map.get("port"));
            }

            @Override
            public void onDeviceTimeout(Map<String, String> map) {
                events.add("lost " + map.get("mac"));
            }
        });
        // Each test begins with discovery running; after clock.triggerActions() one discovery has
        // been counted.
        manager.startDiscovery();
    }

    @After
    public void tearDown() {
        manager.stopDiscovery();
        RxJavaPlugins.reset();
    }

    @Test
    public void peerIsListedUntilItIsNotSeenFor25Seconds() {
        // Runs the work due at time zero, which the later count of 2 at 20 s takes to include the
        // first discovery.
        clock.triggerActions();
        see("Room 1._sspcast._tcp.local.");
        // Same device, but a service type other than _sspcast._tcp; the expected events show it
        // adds nothing.
        see("Printer._ipp._tcp.local.");
        // The name comes from the device name and the port from the TXT record.
        assertEquals(List.of("found Room 1 5000"), events);

        // Rediscovered every 20 s: the sighting then restarts its 25 s.
        advance(20);
        assertEquals(2, ServiceDiscoveryShadow.discoveries);
        see("Room 1._sspcast._tcp.local.");
        // Now at 44 s: the first sighting at 0 s would have timed out at 25 s, so no loss yet
        // shows that the timeout counts from the sighting at 20 s.
        advance(24);
        assertEquals(1, events.size());
        // At 45 s, 25 s after the last sighting, the peer is reported lost by its device address.
        advance(1);
        assertEquals(List.of("found Room 1 5000", "lost 02:00:00:00:00:01"), events);
    }

    @Test
    public void discoveryGoesOnOnceALostChannelIsBack() {
        clock.triggerActions();
        // The channel is lost right after the first discovery, at 0 s.
        ServiceDiscoveryShadow.channelListener.onChannelDisconnected();
        advance(20);
        manager.initChannel(app);
        advance(20);
        // Two in 40 s, one fewer than the three 20 s ticks at 0, 20 and 40 s, so the time without
        // a channel cost a discovery.
        assertEquals(2, ServiceDiscoveryShadow.discoveries);
    }

    @Test
    public void connectFindsTheGroupOwnerOrTimesOut() throws Exception {
        WifiDirectManager.ConnectCallback callback = new WifiDirectManager.ConnectCallback() {
            @Override
            public void onGroupOwnerFound(String host) {
                events.add("owner " + host);
            }

            @Override
            public void onConnectFailed() {
                events.add("failed");
            }
        };
        manager.connect("02:00:00:00:00:01", callback);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // A connection-changed broadcast with a formed group and a connected P2P network, carrying
        // the loopback address as group owner; the callback is expected to report it as 127.0.0.1.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
        // A full timeout later there is still no failure, so finding the owner ends the wait.
        advance(30);
        assertEquals(List.of("owner 127.0.0.1"), events);

        // No broadcast follows this connect, so its 30 s run out.
        manager.connect("02:00:00:00:00:02", callback);
        advance(30);
        assertEquals(List.of("owner 127.0.0.1", "failed"), events);

        // A connect given up (or replaced) before its timeout leaves the next one its full 30 s.
        manager.connect("02:00:00:00:00:01", callback);
        advance(20);
        manager.disconnect();
        manager.connect("02:00:00:00:00:02", callback);
        advance(15);
        manager.connect("02:00:00:00:00:01", callback);
        // In this stretch connects were made at 0, 20 and 35 s; at 60 s the first two are past 30
        // s, yet nothing has failed.
        advance(25);
        assertEquals(List.of("owner 127.0.0.1", "failed"), events);
        advance(5);
        // At 65 s, 30 s after the last connect, exactly one failure is added.
        assertEquals(List.of("owner 127.0.0.1", "failed", "failed"), events);
    }

    /**
     * Every sighting is of the same device, 02:00:00:00:00:01, named Room 1, with port 5000; only
     * the service domain changes.
     */
    private void see(String fullDomain) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = "02:00:00:00:00:01";
        device.deviceName = "Room 1";
        Map<String, String> record = new HashMap<>();
        record.put("port", "5000");
        ServiceDiscoveryShadow.txtListener.onDnsSdTxtRecordAvailable(fullDomain, record, device);
    }

    private void advance(int seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        // Rx timers and main-looper work such as broadcast delivery move together, so neither runs
        // ahead of the other.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}

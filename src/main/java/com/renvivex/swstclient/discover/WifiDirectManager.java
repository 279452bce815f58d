package com.renvivex.swstclient.discover;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.renvivex.log.loglib.XLog;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Wraps Wi-Fi Direct DNS-SD discovery and connection. Found devices are keyed by MAC and expire 25
 * seconds after their last TXT record, while discovery is re-issued every 20 seconds, so a device
 * still in range is refreshed before it expires.
 */
public class WifiDirectManager {
    private static final String TAG = "WfdManager";

    // timeout for discovered devices, if a device is discovered, then remove it from the map in 25 seconds
    private static final int MSG_SEARCH_TIMEOUT = 1;
    private static final int SEARCH_TIMEOUT_MS = 25_000;
    // discover devices every 20 seconds;
    private static final int DISCOVER_INTERVAL_MS = 20_000;

    private static final int MSG_CONNECT_TIMEOUT = 2;
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private final WifiP2pManager wifiP2pManager;

    private final Context context;

    /**
     * Keyed by device MAC. The value is the TXT record map of the first sighting, and later
     * sightings only restart its timeout.
     */
    private final Map<String, Map<String, String>> discoveredDevices;
    private DiscoverCallback discoverCallback;
    private Channel channel;
    private ConnectCallback connectCallback;
    /**
     * connect has been sent
     */
    private boolean connecting = false;

    /**
     * track whether receiver is registered
     */
    private boolean receiverRegistered = false;

    private Disposable discoveryDisposable;

    /**
     * The record map is modified in place, so "name" and "mac" overwrite any TXT keys with the
     * same names.
     */
    private void addDevice(WifiP2pDevice device, Map<String, String> map) {
        String deviceAddress = device.deviceAddress;
        map.put("name", device.deviceName);
        map.put("mac", deviceAddress);

        // Only the first sighting of a MAC reports onDeviceFound. Repeat sightings restart the 25
        // second timer without a callback.
        if (!discoveredDevices.containsKey(deviceAddress)) {
            discoveredDevices.put(deviceAddress, map);
            if (discoverCallback != null) {
                discoverCallback.onDeviceFound(map);
            }
            // first find the device, schedule a timeout
            scheduleSearchTimeout(map);
        } else {
            // already discovered, just restart its timeout
            Map<String, String> mapOld = discoveredDevices.get(deviceAddress);
            // The stored map is reused because the pending timeout message was queued with that
            // exact object, and removal matches on it.
            refreshDevice(mapOld);
        }
    }

    /**
     * Discover services
     */
    private void discoverServices(Long tick) throws Exception {
        // A channel the framework disconnected is skipped until initChannel gives a new one.
        if (channel == null) {
            return;
        }
        wifiP2pManager.discoverServices(channel, new DiscoverServicesListener(this));
    }

    /**
     * This monitor will be called for each TXT record found in the service discovery
     */
    private void onDnsSdTxtRecord(String fullDomain, Map record, WifiP2pDevice device) {
        // Records from other service types are dropped, so only "_sspcast._tcp" services ever
        // reach the device map.
        if (!fullDomain.contains("_sspcast._tcp")) {
            return;
        }
        addDevice(device, record);
    }

    private final WifiP2pManager.ChannelListener channelListener = new WifiP2pManager.ChannelListener() {
        @Override
        public void onChannelDisconnected() {
            XLog.debug(TAG, "onChannelDisconnected:");
            // Calls made after this pass a null channel to WifiP2pManager until initChannel is
            // called again; the periodic discovery skips its rounds until then.
            channel = null;
        }
    };

    // broadcast receiver
    private final BroadcastReceiver wifiP2pReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // network connection changed action, handle broadcast message here
            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Get connection info
                NetworkInfo networkInfo = intent.getParcelableExtra(
                        WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                XLog.debug(TAG, "WIFI_P2P_CONNECTION_CHANGED_ACTION wifiP2pInfo:" + p2pInfo);

                if (networkInfo == null) {
                    XLog.error(TAG, "WifiP2pManager NetworkInfo info is null!");
                    return;
                }

                if (p2pInfo == null) {
                    XLog.error(TAG, "WifiP2pInfo is null!");
                    return;
                }

                // Wi-Fi direct is connected
                if (networkInfo.isConnected()) {
                    // Only reached when both extras are non-null and the network reports
                    // connected.
                    String hostAddress = p2pInfo.groupOwnerAddress.getHostAddress();
                    XLog.debug(TAG, "Wi-Fi Direct connected GO ip: " + hostAddress);
                    if (connectCallback != null) {
                        connectCallback.onGroupOwnerFound(hostAddress);
                    }
                    // if the connect is established successfully, try to remove the timeout task
                    removeConnectTimeout();
                } else { // Wi-Fi direct is disconnected
                    XLog.debug(TAG, "Wi-Fi Direct disconnected, callback:" + connectCallback);
                }
            }
        }
    };

    /**
     * Runs on the main looper, so timeout handling and callbacks happen on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SEARCH_TIMEOUT) {
                Map<String, String> map = (Map<String, String>) msg.obj;
                // 25s timeout 触发后认为设备已经不再， 从map 中移除
                XLog.debug(TAG, "handleMessage SEARCH_TIMEOUT_MSG:" + map);
                if (map != null) {
                    // The stale entry is removed by MAC. Any message still queued for the same map
                    // would fire onDeviceTimeout a second time.
                    discoveredDevices.remove(map.get("mac"));
                    if (discoverCallback != null) {
                        discoverCallback.onDeviceTimeout(map);
                    }
                }
            } else if (msg.what == MSG_CONNECT_TIMEOUT) {
                XLog.debug(TAG, "handleMessage CONNECT_TIMEOUT_MSG:");
                if (connectCallback != null) {
                    connectCallback.onConnectFailed();
                }
            }
        }
    };

    public interface DiscoverCallback {
        void onDeviceFound(Map<String, String> map);

        void onDeviceTimeout(Map<String, String> map);
    }

    public interface ConnectCallback {
        void onGroupOwnerFound(String host);

        void onConnectFailed();
    }

    public WifiDirectManager(Context context) {
        this.context = context;
        wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        discoveredDevices = new HashMap<>();
    }

    /**
     * Connects to a device
     */
    public void connect(final String deviceAddress, final ConnectCallback callback) {
        // This replaces any earlier callback; scheduleConnectTimeout replaces an earlier connect
        // timeout.
        this.connectCallback = callback;
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        // 0 is the lowest group owner intent (range 0 to 15), which asks the framework to make
        // this side the client.
        config.groupOwnerIntent = 0; // we prefer to be the client
        XLog.debug(TAG, "connect:" + channel);

        wifiP2pManager.connect(channel, config, new ActionListener() {
            @Override
            public void onFailure(int reason) {
                XLog.debug(TAG, "connect onFailure:" + reason);
                // notify the connect has been failed
                callback.onConnectFailed();
                // if the connect is failed, try to remove the timeout task
                removeConnectTimeout();
            }

            @Override
            public void onSuccess() {
                XLog.debug(TAG, "connect onSuccess:");
            }
        });
        // This flag is set before the framework answers. A failed connect leaves it true until
        // disconnect is called.
        connecting = true;
        scheduleConnectTimeout();
    }

    public void initChannel(Context context) {
        if (wifiP2pManager != null) {
            // initialize WifiP2pManager channel
            channel = wifiP2pManager.initialize(context, context.getMainLooper(), channelListener);
            XLog.debug(TAG, "create channel:" + channel + " this:" + this);
        } else {
            XLog.warn(TAG, "can't create channel, manager was null");
        }
    }

    /**
     * Disconnects from the current connected device
     */
    public void disconnect() {
        XLog.debug(TAG, "disconnect:" + channel);
        // The callback is cleared first so that a connection broadcast no longer reaches the
        // caller, and the pending connect timeout goes with the connect it timed.
        this.connectCallback = null;
        removeConnectTimeout();
        wifiP2pManager.cancelConnect(channel, new ActionListener() {
            @Override
            public void onFailure(int reason) {
                XLog.debug(TAG, "cancelConnect onFailure:" + reason);
            }

            @Override
            public void onSuccess() {
                XLog.debug(TAG, "cancelConnect onSuccess:");
            }
        });

        // Free up the Wi-Fi Direct peer to peer group
        wifiP2pManager.removeGroup(channel, new ActionListener() {
            @Override
            public void onSuccess() {
                XLog.debug(TAG, "removeGroup onSuccess:");
            }

            @Override
            public void onFailure(int reason) {
                XLog.debug(TAG, "removeGroup onFailure:" + reason);
            }
        });
        // This flag is reset without waiting for the results of cancelConnect or removeGroup.
        connecting = false;
    }

    /**
     * Adds a DNS-SD service request, discovers services periodically
     * and registers the connection change receiver
     */
    @SuppressLint("MissingPermission")
    public void startDiscovery() {
        XLog.debug(TAG, "discovery:");
        WifiP2pDnsSdServiceRequest req = WifiP2pDnsSdServiceRequest.newInstance();
        wifiP2pManager.addServiceRequest(channel, req, new ActionListener() {
            @Override
            public void onSuccess() {
                XLog.debug(TAG, "addServiceRequest onSuccess:");
            }

            @Override
            public void onFailure(int reason) {
                XLog.debug(TAG, "addServiceRequest onFailure:" + reason);
            }
        });

        // discoverServices after 0 seconds, repeat per 20 seconds
        discoveryDisposable = Observable.interval(0, DISCOVER_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(this::discoverServices);
        registerReceiver();

    }

    public boolean isConnecting() {
        return connecting;
    }

    public void releaseChannel() {
        XLog.debug(TAG, "releaseChannel:" + channel + " this:" + this);
        // Closing is guarded because the channel may already be gone. Any Throwable is only
        // logged, and the channel is always cleared.
        if (channel != null) {
            try {
                channel.close();
            } catch (Throwable e) {
                XLog.debug(TAG, "Close channel error: " + e.getMessage());
            }
            channel = null;
        }
    }

    void removeSearchTimeout(Map<String, String> map) {
        // Matches on the map object itself, so the caller must pass the instance that was
        // scheduled.
        handler.removeMessages(MSG_SEARCH_TIMEOUT, map);
    }

    void scheduleSearchTimeout(Map<String, String> map) {
        Message msg = handler.obtainMessage(MSG_SEARCH_TIMEOUT);
        msg.obj = map;
        handler.sendMessageDelayed(msg, SEARCH_TIMEOUT_MS);
    }

    void scheduleConnectTimeout() {
        XLog.debug(TAG, "scheduleConnectTimeout:");
        // Messages are not keyed, so a pending timeout of an earlier connect is removed first and
        // only this connect's 30 seconds count.
        handler.removeMessages(MSG_CONNECT_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);
    }

    void removeConnectTimeout() {
        XLog.debug(TAG, "removeConnectTimeout:");
        handler.removeMessages(MSG_CONNECT_TIMEOUT);
    }

    /**
     * Restarts the search timeout of an already discovered device
     */
    void refreshDevice(Map<String, String> map) {
        // Removing before rescheduling keeps only one pending timeout per device.
        removeSearchTimeout(map);
        scheduleSearchTimeout(map);
    }

    public void setDiscoverCallback(DiscoverCallback discoverCallback) {
        this.discoverCallback = discoverCallback;
        XLog.debug(TAG, "setDiscoverCallback:" + discoverCallback);

        // listener to get Txt records
        WifiP2pManager.DnsSdTxtRecordListener txtListener = null;
        // A null callback installs a null TXT listener, which detaches record delivery.
        if (discoverCallback != null) {
            txtListener = (fullDomain, record, device)
                    -> onDnsSdTxtRecord(fullDomain, record, device);
        }
        // Initialize listener and callbacks for Wi-Fi Direct service discovery
        if (wifiP2pManager == null) {
            XLog.error(TAG, "WifiP2pManager is null, can't set response listeners.");
            return;
        }
        // Only TXT records are listened to. The service response listener is null.
        wifiP2pManager.setDnsSdResponseListeners(channel, null, txtListener);
    }

    public void stopDiscovery() {
        XLog.debug(TAG, "stopDiscover:");
        // Clear the service requests
        wifiP2pManager.clearServiceRequests(channel, new ActionListener() {
            @Override
            public void onSuccess() {
                XLog.debug(TAG, "clearServiceRequests onSuccess:");
            }

            @Override
            public void onFailure(int reason) {
                XLog.debug(TAG, "clearServiceRequests onFailure:" + reason);
            }
        });

        // Stop the discovery of peers
        wifiP2pManager.stopPeerDiscovery(channel, new ActionListener() {
            @Override
            public void onSuccess() {
                XLog.debug(TAG, "stopPeerDiscovery onSuccess:");
            }

            @Override
            public void onFailure(int reason) {
                XLog.debug(TAG, "stopPeerDiscovery onFailure:" + reason);
            }
        });

        unregisterReceiver();
        // Clearing the map and all search timeouts together prevents late onDeviceTimeout calls
        // for devices from this session.
        discoveredDevices.clear();
        handler.removeMessages(MSG_SEARCH_TIMEOUT);
        // Disposing stops the 20 second rediscovery timer. Without it, discoverServices would keep
        // running after stop.
        if (discoveryDisposable != null && !discoveryDisposable.isDisposed()) {
            discoveryDisposable.dispose();
        }
        discoveryDisposable = null;
        // try to remove the connect timeout
        removeConnectTimeout();
    }

    /**
     * Register WiFi Direct broadcast receiver for network changes.
     */
    private void registerReceiver() {
        // Check if receiver is already registered to avoid duplicate registration
        if (receiverRegistered) {
            XLog.warn(TAG, "WiFiDirectReceiver already registered, skip registration");
            return;
        }
        try {
            IntentFilter filter = new IntentFilter();
            // network connection changed action, register here to receiving broadcast message
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

            // Not exported, so only system or in-app senders can deliver this broadcast. Failure
            // is logged and the flag stays false, so a later call retries.
            ContextCompat.registerReceiver(context, wifiP2pReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
            XLog.debug(TAG, "WiFiDirectReceiver registered successfully");
        } catch (Exception e) {
            XLog.error(TAG, "Failed to register WiFiDirectReceiver: " +
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Unregister WiFi Direct broadcast receiver.
     */
    private void unregisterReceiver() {
        // Check if receiver is registered to avoid unregistration exceptions
        if (!receiverRegistered) {
            XLog.warn(TAG, "WiFiDirectReceiver not registered, skip unregistration");
            return;
        }
        try {
            context.unregisterReceiver(wifiP2pReceiver);
            receiverRegistered = false;
            XLog.debug(TAG, "WiFiDirectReceiver unregistered successfully");
        } catch (Exception e) {
            XLog.error(TAG, "Failed to unregister WiFiDirectReceiver: " +
                    Log.getStackTraceString(e));
            // Reset flag even if unregistration fails
            receiverRegistered = false;
        }
    }
}

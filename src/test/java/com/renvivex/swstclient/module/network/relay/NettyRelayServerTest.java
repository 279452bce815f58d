/*
 * Starts NettyRelayServer on a port it reports through its listener, connects two plain sockets
 * and watches the EventBus for key-frame requests. The two clients joining together must produce
 * one request. A single frame passed to onDataReceived must reach both sockets as length, flags
 * and data.
 */
package com.renvivex.swstclient.module.network.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.RemoteDesktopAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.Socket;

import io.reactivex.observers.TestObserver;

/**
 * The relay asks for a key frame when a client joins, at most once in three seconds for all
 * clients together, and passes each frame to every client in the video link's framing.
 */
@RunWith(RobolectricTestRunner.class)
public class NettyRelayServerTest {

    @Test
    public void newClientsShareOneKeyFrameRequest() throws Exception {
        NettyRelayServer relay = new NettyRelayServer();
        TestObserver<RemoteDesktopAction> requests = EventBus.observe(RemoteDesktopAction.class,
                RemoteDesktopAction.REQUEST_KEY_FRAME).test();
        int[] port = new int[1];
        // The sockets below read port[0] right after startServer, so they rely on the listener
        // having been called by then.
        relay.addSocketAddressListener(bound -> port[0] = bound);
        relay.startServer();
        try (Socket first = new Socket("127.0.0.1", port[0]); Socket second = new Socket("127.0.0.1", port[0])) {
            ConnectHelper.await(() -> relay.getAllClientInfo().size() == 2);
            // Both joins fall within the three-second window, so only one request is posted.
            assertEquals(1, requests.valueCount());

            relay.onDataReceived(3, 1, new byte[]{7, 8, 9});
            for (Socket client : new Socket[]{first, second}) {
                // A read timeout keeps a missing frame from blocking the test indefinitely.
                client.setSoTimeout(5000);
                // Each socket gets its own copy of the frame, so both are read from the start of
                // the stream.
                DataInputStream in = new DataInputStream(client.getInputStream());
                assertEquals(3, in.readInt());
                assertEquals(1, in.readInt());
                byte[] data = new byte[3];
                in.readFully(data);
                assertArrayEquals(new byte[]{7, 8, 9}, data);
            }
        } finally {
            // Releasing in finally closes the server even when an assertion fails.
            relay.releaseServer();
        }
    }
}

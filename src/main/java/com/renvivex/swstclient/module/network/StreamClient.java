package com.renvivex.swstclient.module.network;

import android.os.Handler;
import android.os.Looper;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ScreenProjectionAction;

import app.AppContext;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.TimeUnit;

/**
 * The stream channel: a TCP connection to the receiver's stream port that carries a session's
 * encoded video (codec config first) and audio. Each packet is its kind (1 byte), its length (4
 * bytes) and its bytes; the first names the stream's mode (1 mirroring, 2 preview). The connect
 * result is posted as ScreenProjectionLogic.action_connect_success or _failed with that mode.
 * The codec config is kept and sent again first when the channel connects again.
 */
public class StreamClient {

    private static final String TAG = "StreamClient";

    public static final int KIND_HELLO = 0;
    public static final int KIND_CONFIG = 1;
    public static final int KIND_VIDEO = 2;
    public static final int KIND_AUDIO = 3;

    /** sendFrame types. */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;

    /**
     * Connect results are posted through this to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventLoopGroup group;
    /**
     * Volatile: read by senders on other threads without the lock.
     */
    private volatile Channel channel;
    private int port;
    private int mode;
    private byte[] config;

    /**
     * Connects to the receiver (the command connection's address) on this port for a stream of
     * this mode. The CTCP transport is not offered, so the stream always goes over TCP.
     */
    public synchronized void connect(int port, int mode, boolean ctcp) {
        // Clears the kept config and closes any channel, so a config sent before this call is not
        // resent.
        disconnect();
        this.port = port;
        this.mode = mode;
        XLog.info(TAG, "connect port " + port + " mode " + mode + (ctcp ? " (receiver offers CTCP, using TCP)" : ""));
        connect();
    }

    /**
     * Connects again with the last port and mode, unless connected.
     */
    public synchronized void connect() {
        // Port 0 means disconnected (disconnect() sets it), so there is nothing to reconnect to.
        if (port == 0 || isConnected()) {
            return;
        }
        // Drops a dead channel and its thread before a new group is made.
        closeGroup();
        String host = AppContext.getNetService().getCommandConnector().getServerIp();
        // Captured so the result reports the mode this attempt was made for, even if a later
        // connect changes it.
        int streamMode = mode;
        // With no command connection address there is no stream; the failure is reported at once.
        if (host == null) {
            postResult(false, streamMode);
            return;
        }
        group = new NioEventLoopGroup(1);
        new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInboundHandlerAdapter())
                .connect(host, port)
                .addListener((ChannelFuture future) -> {
                    if (future.isSuccess()) {
                        // Set before writing, since write() reads the field. The hello must be the
                        // first packet, then the kept config, both sent with one flush.
                        channel = future.channel();
                        write(KIND_HELLO, new byte[]{(byte) streamMode}, 1, null, false);
                        byte[] lastConfig = config;
                        if (lastConfig != null) {
                            write(KIND_CONFIG, lastConfig, lastConfig.length, null, false);
                        }
                        channel.flush();
                        XLog.info(TAG, "connected to " + host + ":" + port);
                    } else {
                        XLog.warn(TAG, "connect to " + host + ":" + port + " failed: " + future.cause());
                    }
                    postResult(future.isSuccess(), streamMode);
                });
    }

    /**
     * Bus handlers run on the main thread whatever thread the connect listener ran on.
     */
    private void postResult(boolean success, int streamMode) {
        mainHandler.post(() -> {
            ScreenProjectionAction event = new ScreenProjectionAction(success ? "ScreenProjectionLogic.action_connect_success"
                    : "ScreenProjectionLogic.action_connect_failed");
            event.setMode(streamMode);
            EventBus.getInstance().post(event);
        });
    }

    public boolean isConnected() {
        Channel current = channel;
        return current != null && current.isActive();
    }

    /**
     * False while the channel's send buffer is full (the network is slower than the stream).
     */
    public boolean isWritable() {
        Channel current = channel;
        // True with no channel, so producers are not held back while write() drops their frames.
        return current == null || current.isWritable();
    }

    /**
     * Ends the stream; the next session starts with no codec config.
     */
    public synchronized void disconnect() {
        // Unlike connect(), this forgets the config and the port.
        config = null;
        port = 0;
        closeGroup();
    }

    private void closeGroup() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
        if (group != null) {
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            group = null;
        }
    }

    /**
     * Sends an encoded frame (type TYPE_VIDEO or TYPE_AUDIO); flush false leaves it buffered
     * until the next flush. The listener hears when it is written, or at once with a null future
     * when no channel is up (the frame is dropped).
     */
    public void sendFrame(int type, byte[] data, int length, ChannelFutureListener listener, boolean flush) {
        write(type == TYPE_AUDIO ? KIND_AUDIO : KIND_VIDEO, data, length, listener, flush);
    }

    /**
     * Sends the codec config (SPS/PPS), which the receiver needs before the frames.
     */
    public void sendConfig(String tag, byte[] data, int length) {
        // length must not exceed data.length. The kept bytes stay as they are if the caller reuses
        // data, and are resent on the next reconnect.
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        config = copy;
        XLog.debug(TAG, tag + " config " + length + " bytes");
        write(KIND_CONFIG, copy, length, null, true);
    }

    private void write(int kind, byte[] data, int length, ChannelFutureListener listener, boolean flush) {
        Channel current = channel;
        // A dropped write still completes the listener, with a null future, so a caller waiting on
        // it is not left hanging; an exception from the listener is only logged.
        if (current == null || !current.isActive()) {
            if (listener != null) {
                try {
                    listener.operationComplete(null);
                } catch (Exception e) {
                    XLog.errorWithThrowable(TAG, "send listener failed", e);
                }
            }
            return;
        }
        // Five header bytes: the kind, then a big-endian 4-byte length; a 1000-byte frame takes
        // 1005 bytes.
        ByteBuf packet = Unpooled.buffer(5 + length);
        packet.writeByte(kind);
        packet.writeInt(length);
        packet.writeBytes(data, 0, length);
        // Without flush the packet waits in the channel until a later flush.
        ChannelFuture future = flush ? current.writeAndFlush(packet) : current.write(packet);
        if (listener != null) {
            future.addListener(listener);
        }
    }
}

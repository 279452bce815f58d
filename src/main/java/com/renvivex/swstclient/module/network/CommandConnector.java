/*
 * Keeps one TCP command connection to the receiver. connect() tears down any previous connection,
 * opens a new single-thread Netty group and reports the outcome on the main thread. The channel is
 * usable by send(), getPort() and getServerIp() only once channelActive has stored it. Idle events
 * drive heartbeats and the silence timeout, and received frames go through MessageRouter. The
 * closing flag tells a disconnect() by this client apart from a drop, and the bus gets a different
 * ConnectServerAction for each.
 */
package com.renvivex.swstclient.module.network;

import android.os.Handler;
import android.os.Looper;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.codec.CommandDecoder;
import com.renvivex.easiair.protocol.codec.CommandEncoder;
import com.renvivex.easiair.protocol.heartbeat.HeartBeatMessage;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.action.HeartbeatAction;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * The command connection to the receiver: a TCP client framed by CommandDecoder and
 * CommandEncoder. It sends a heartbeat whenever it has written nothing for a while, gives up on a
 * receiver that has sent nothing for three heartbeats, reports each heartbeat's round trip to the
 * heartbeat logic, and hands every message it receives to the router.
 */
public class CommandConnector {

    /**
     * Both methods run on the main thread, posted through mainHandler.
     */
    public interface Callback {
        void onConnected();

        void onConnectFailed(Throwable cause);
    }

    private static final String TAG = "CommandConnector";
    /**
     * After 5 s with no write a heartbeat is sent; after 3 × 5 = 15 s with no read the connection
     * is closed.
     */
    static final int HEARTBEAT_INTERVAL_SECONDS = 5;

    private final MessageRouter router;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventLoopGroup group;
    /**
     * Set on the event-loop thread by channelActive and cleared by disconnect or a drop, so
     * readers copy it to a local before use.
     */
    private volatile Channel channel;
    /**
     * True from disconnect() until the next connect(), so channelInactive can skip reporting a
     * close this client asked for.
     */
    private volatile boolean closing;
    /**
     * System.nanoTime of the heartbeat awaiting its reply, or 0 when none is outstanding.
     */
    private volatile long heartbeatSentAt;
    private final AtomicInteger sequence = new AtomicInteger();

    public CommandConnector(MessageRouter router) {
        this.router = router;
    }

    public synchronized void connect(String ip, int port, Callback callback) {
        // A new connect always closes the old one first, which posts a local disconnect if a
        // channel was up.
        disconnect();
        closing = false;
        sequence.set(0);
        group = new NioEventLoopGroup(1);
        new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) ProtocolConstant.Common.CONNECT_TIMEOUT_MS)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // IdleStateHandler sits first so it sees raw reads and writes, and the
                        // all-idle time 0 turns that check off. InboundHandler is last and gets
                        // frames already decoded.
                        ch.pipeline().addLast(
                                new IdleStateHandler(HEARTBEAT_INTERVAL_SECONDS * 3, HEARTBEAT_INTERVAL_SECONDS, 0),
                                new CommandDecoder(),
                                new CommandEncoder(),
                                new InboundHandler());
                    }
                })
                .connect(ip, port)
                .addListener(future -> mainHandler.post(() -> {
                    if (future.isSuccess()) {
                        XLog.info(TAG, "connected to " + ip + ":" + port);
                        callback.onConnected();
                    } else {
                        // channelActive never ran on a failed connect, so disconnect() here only
                        // shuts the group down and posts no disconnect event.
                        XLog.errorWithThrowable(TAG, "connect to " + ip + ":" + port + " failed", future.cause());
                        disconnect();
                        callback.onConnectFailed(future.cause());
                    }
                }));
    }

    public boolean isConnected() {
        Channel current = channel;
        return current != null && current.isActive();
    }

    /**
     * This client's port on the command connection, by which the receiver tells its clients'
     * control packets apart; 0 when no connection is up.
     */
    public int getPort() {
        Channel current = channel;
        // A NioSocketChannel's local address is an InetSocketAddress.
        return current == null ? 0 : ((InetSocketAddress) current.localAddress()).getPort();
    }

    /**
     * The next sequence number of this connection's session, counted from 1.
     */
    public int getSequence() {
        // connect() resets the counter to 0, so the first call after each connect returns 1.
        return sequence.incrementAndGet();
    }

    /**
     * The receiver's address on the current connection, or null.
     */
    public String getServerIp() {
        Channel current = channel;
        // getHostString gives the literal or name the socket holds, without a reverse DNS lookup.
        return current != null && current.remoteAddress() instanceof InetSocketAddress
                ? ((InetSocketAddress) current.remoteAddress()).getHostString() : null;
    }

    /**
     * Writes a message; false when no connection is up.
     */
    public boolean send(Message message) {
        Channel current = channel;
        if (current == null || !current.isActive()) {
            return false;
        }
        // true means the write was queued, not that it was delivered.
        current.writeAndFlush(message);
        return true;
    }

    /**
     * Closes the connection at the user's or the app's wish.
     */
    public synchronized void disconnect() {
        // Once the connection is torn down there is nothing to do, so repeated calls are harmless.
        if (group == null) {
            return;
        }
        // Set before the close, so channelInactive, which may run on the event loop right after,
        // does not report a drop.
        closing = true;
        if (channel != null) {
            channel.close();
            channel = null;
            EventBus.getInstance().post(new ConnectServerAction<>(ConnectServerAction.ACTION_LOCAL_DISCONNECT));
        }
        // No quiet period, and at most a second's wait for the loop to stop.
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        group = null;
    }

    private class InboundHandler extends ChannelInboundHandlerAdapter {

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            // The channel is published only here, so send() and getPort() see it only once the
            // connection is active.
            channel = ctx.channel();
            super.channelActive(ctx);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            Message message = MessageRouter.toMessage(msg);
            // Any heartbeat-type message while one is outstanding counts as its reply, and
            // clearing heartbeatSentAt keeps a second one from being timed. Example: sent at
            // 1,000,000,000 ns and answered at 1,042,000,000 ns gives 42 ms.
            if (message != null && message.getCommandType() == ProtocolConstant.HeartBeat.COMMAND_TYPE_HEARTBEAT
                    && heartbeatSentAt != 0) {
                long roundTripMs = (System.nanoTime() - heartbeatSentAt) / 1_000_000;
                heartbeatSentAt = 0;
                EventBus.getInstance().post(new HeartbeatAction<>(HeartbeatAction.ACTION_HEARTBEAT_RESPONSE, roundTripMs));
            }
            // Passed on even when it was a heartbeat or null; the router ignores both.
            router.route(message);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.WRITER_IDLE) {
                HeartBeatMessage heartBeat = new HeartBeatMessage();
                heartBeat.setCommandType((byte) ProtocolConstant.HeartBeat.COMMAND_TYPE_HEARTBEAT);
                heartBeat.setCommandId((byte) ProtocolConstant.HeartBeat.COMMAND_ID_HEARTBEAT);
                heartbeatSentAt = System.nanoTime();
                ctx.writeAndFlush(heartBeat);
            } else if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
                XLog.warn(TAG, "receiver silent for " + HEARTBEAT_INTERVAL_SECONDS * 3 + "s, closing");
                // Closing leads to channelInactive, which reports the drop because closing is
                // false.
                ctx.close();
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            super.channelInactive(ctx);
            // Only a close this client did not ask for clears the channel and posts a server
            // disconnect.
            if (!closing) {
                XLog.warn(TAG, "connection to the receiver dropped");
                channel = null;
                EventBus.getInstance().post(new ConnectServerAction<>(ConnectServerAction.ACTION_SERVER_DISCONNECT));
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            XLog.errorWithThrowable(TAG, "command connection error", cause);
            // Every error closes the connection, which is then reported through channelInactive.
            ctx.close();
        }
    }
}

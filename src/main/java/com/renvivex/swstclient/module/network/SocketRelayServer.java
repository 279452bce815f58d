package com.renvivex.swstclient.module.network;

import com.renvivex.log.loglib.XLog;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * A TCP server on a free port of every local interface, for other clients of the local network.
 * All clients are served on one event-loop thread, so the subclass's handlers share their state
 * without locks. Each client's pipeline starts with an idle watch (an IdleStateEvent after IDLE_SECONDS with
 * nothing read or written), then the subclass's handlers. Port listeners are told the bound port
 * once, when start() has bound it (at once when it is already bound).
 */
public abstract class SocketRelayServer {

    private static final String TAG = "SocketRelayServer";
    private static final int IDLE_SECONDS = 60;

    /**
     * Hears the bound port once, then is removed from the list.
     */
    public interface SocketAddressListener {
        void onServerPort(int port);
    }

    protected int mCurrentPort;

    private final List<SocketAddressListener> addressListeners = new CopyOnWriteArrayList<>();
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;

    public void addSocketAddressListener(SocketAddressListener listener) {
        addressListeners.add(listener);
    }

    /**
     * Adds the handlers of one client's pipeline.
     */
    protected abstract void addHandler(SocketChannel channel);

    /**
     * Hook run on the bootstrap before binding; the default sets nothing.
     */
    protected void setOption(ServerBootstrap serverBootstrap) {
    }

    public synchronized void start() {
        // Calling start() again while bound keeps the server and only tells waiting listeners.
        if (serverChannel == null) {
            bossGroup = new NioEventLoopGroup(1);
            workerGroup = new NioEventLoopGroup(1);
            ServerBootstrap bootstrap = new ServerBootstrap().group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            // An all-idle watch: it only fires the IdleStateEvent, so a handler
                            // added after it must act on it.
                            channel.pipeline().addLast(new IdleStateHandler(0, 0, IDLE_SECONDS));
                            addHandler(channel);
                        }
                    });
            setOption(bootstrap);
            // Port 0 lets the system pick a free port; syncUninterruptibly blocks until bound and
            // throws if binding fails.
            serverChannel = bootstrap.bind(0).syncUninterruptibly().channel();
            mCurrentPort = ((InetSocketAddress) serverChannel.localAddress()).getPort();
            XLog.info(TAG, "listening on port " + mCurrentPort);
        }
        // The list iterates a snapshot, so removing during the loop is allowed; a listener added
        // later hears on the next start().
        for (SocketAddressListener listener : addressListeners) {
            addressListeners.remove(listener);
            listener.onServerPort(mCurrentPort);
        }
    }

    /**
     * Closes the server and its threads; mCurrentPort reads 0 afterwards, and the next start()
     * binds a new port.
     */
    public synchronized void stop() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
            serverChannel = null;
        }
        if (bossGroup != null) {
            // Zero quiet period and at most one second's wait before the threads stop.
            bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            bossGroup = null;
            workerGroup = null;
        }
        mCurrentPort = 0;
    }
}

/*
 * Opens a single Netty TCP client connection to a remote desktop server and tracks its state in a
 * ConnectionMetrics instance. Each connectToServer call builds a new event loop group, bootstrap
 * and FrameDecoder. The pipeline is the relay server's upstream receiver followed by the decoder.
 * When observed, the connect future's listener stores the channel, marks the status CONNECTED or
 * FAILED, and posts start_request or stop_request, which ConnectionInfoProvider turns into
 * listener notifications. disConnect tears these pieces down step by step and ignores errors from
 * each step.
 */
package com.renvivex.swstclient.module.network

import android.text.TextUtils

import com.renvivex.log.loglib.XLog
import com.renvivex.swstclient.module.base.api.network.IRemoteDesktopConnector
import com.renvivex.swstclient.module.base.component.EventBus
import com.renvivex.swstclient.module.base.component.action.RemoteDesktopAction
import com.renvivex.swstclient.module.network.codec.FrameDecoder

import payload.PayloadDataListener

import app.AppContext

import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel

import java.net.InetSocketAddress

class RemoteDesktopConnector : IRemoteDesktopConnector {
    companion object {
        private const val TAG = "RemoteDesktopConnector"

        /**
         * Milliseconds, passed as CONNECT_TIMEOUT_MILLIS, so 8 seconds.
         */
        private const val CONNECT_TIMEOUT = 8000

        private const val LENGTH_FIELD_OFFSET: Int = 0
        private const val LENGTH_FIELD_LENGTH: Int = 4
        private const val LENGTH_ADJUSTMENT: Int = 4

        private const val MAX_LENGTH = 1024 * 1024 * 3
    }

    private var mGroup: EventLoopGroup? = null
    private var mBootstrap: Bootstrap? = null
    private var mChannelFuture: ChannelFuture? = null
    private var mChannel: Channel? = null
    private var mListener: PayloadDataListener? = null
    private var mDecoder: FrameDecoder? = null

    // 连接指标监控
    private val connectionMetrics = ConnectionMetrics()

    @Synchronized
    override fun connectToServer(host: String?, port: Int, observeConnectState: Boolean) {
        // A port of -1 or a null or empty host returns without touching the metrics or any Netty
        // state.
        if (port == -1 || TextUtils.isEmpty(host)) {
            return
        }
        XLog.debug(TAG, "remote connectToServer: $host:$port, observeConnectState: $observeConnectState")
        
        // 开始连接时记录连接状态
        connectionMetrics.setConnectionStatus(ConnectionMetrics.ConnectionStatus.CONNECTING)
        // host cannot be null past the check above, so the elvis fallback only satisfies the type.
        connectionMetrics.setServerAddress(host ?: "", port)
        
        // The decoder copies mListener at this point, so setPayloadDataListener must be called
        // before connecting to reach this connection.
        mDecoder = FrameDecoder()
        mDecoder!!.setListener(mListener)
        // 建立并配置远程连接EventLoop线程组
        mGroup = NioEventLoopGroup(4)
        // 启动远程连接客户端
        mBootstrap = Bootstrap()
        mBootstrap!!.group(mGroup)
            .channel(NioSocketChannel::class.java)
            .option(ChannelOption.TCP_NODELAY, true)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT)
            .handler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    // Runs once the channel registers: inbound data passes the upstream receiver
                    // before the decoder.
                    ch.pipeline()
                        .addLast(AppContext.getConnectionManager().relayServer.upstreamReceiver)
                        .addLast(mDecoder)
                }
            })

        mChannelFuture = mBootstrap!!.connect(host, port)
        // Without observation no listener is attached, so the status stays CONNECTING, mChannel is
        // never set and no event is posted.
        if (observeConnectState && mChannelFuture != null) {
            mChannelFuture!!.addListener(mChannelFutureListener)
        }
    }

    override fun disConnect(shouldReleaseRelayServer: Boolean) {
        XLog.debug(TAG, "remote client disconnect shouldReleaseRelayServer: $shouldReleaseRelayServer")
        
        // 断开连接时更新连接状态
        connectionMetrics.setConnectionStatus(ConnectionMetrics.ConnectionStatus.DISCONNECTED)
        
        // The listener is removed before cancel because a cancelled future completes
        // unsuccessfully and would otherwise mark FAILED and post stop_request.
        if (mChannelFuture != null) {
            try {
                mChannelFuture!!.removeListener(mChannelFutureListener)
            } catch (t: Throwable) {}
            try {
                mChannelFuture!!.cancel(true)
            } catch (t: Throwable) {}
        }
        if (mChannel != null) {
            try {
                mChannel!!.close()
            } catch (t: Throwable) {}
        }
        if (mDecoder != null) {
            // Detaching the listener stops decoded payloads from being delivered after disconnect.
            mDecoder!!.setListener(null)
        }
        mChannel = null
        mChannelFuture = null
        if (mGroup != null) {
            try {
                // Netty's graceful shutdown is asynchronous, so threads may still be stopping when
                // this method returns.
                mGroup!!.shutdownGracefully()
            } catch (t: Throwable) {}
        }
        mGroup = null
        mBootstrap = null
        // The relay server is released only when the caller asks for it.
        if (shouldReleaseRelayServer) {
            AppContext.getConnectionManager().relayServer.releaseServer()
        }
    }

    /**
     * 获取连接指标信息
     */
    fun getConnectionMetrics(): ConnectionMetrics.ConnectionInfo {
        return connectionMetrics.getCurrentMetrics()
    }

    /**
     * 记录接收到的数据包
     */
    fun recordDataReceived(bytes: Int, timestamp: Long) {
        connectionMetrics.recordDataReceived(bytes, timestamp)
    }

    override fun setPayloadDataListener(listener: PayloadDataListener?) {
        mListener = listener
    }

    private val mChannelFutureListener = ChannelFutureListener { future ->
        XLog.debug(TAG, "remote client operationComplete: ${future.isSuccess}")
        if (future.isSuccess) {
            mChannel = future.channel()
            // localAddressStr is the host address and port joined by a colon.
            val localAddress = mChannel?.localAddress() as InetSocketAddress
            val localAddressStr: String = localAddress.address.hostAddress + ":" + localAddress.port
            XLog.debug(
                TAG, "remote client connect success localAddress: $localAddressStr remoteAddress: ${mChannel?.remoteAddress()}"
            )
            
            // 连接成功时更新连接状态
            connectionMetrics.setConnectionStatus(ConnectionMetrics.ConnectionStatus.CONNECTED)
            
            // Status is set to CONNECTED first, so the snapshot that ConnectionInfoProvider reads
            // for this event already shows the new state; the address payload is not used by that
            // subscriber.
            EventBus.getInstance()
                .post(RemoteDesktopAction<Any>("RemoteDesktopLogic.start_request", localAddressStr))
        } else {
            // 连接失败时更新连接状态
            connectionMetrics.setConnectionStatus(ConnectionMetrics.ConnectionStatus.FAILED)
            
            // The failure event carries no payload, and the status is FAILED before it is posted.
            EventBus.getInstance()
                .post(RemoteDesktopAction<Any>("RemoteDesktopLogic.stop_request"))
        }
    }
}

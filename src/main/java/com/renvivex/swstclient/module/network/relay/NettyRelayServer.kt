/*
 * Relays frames that arrive through the IDataReceivedListener callback to connected TCP clients
 * using Netty: onDataReceived puts an 8-byte header in front of each frame, and broadcast writes
 * one shared buffer to each active channel. RelayServerHandler keeps clientChannels and
 * clientInfoMap up to date as clients connect, send data, go idle, fail or disconnect.
 * WriteResultListener removes a client whose write fails. When a client connects, a key-frame
 * request is posted on the EventBus, at most once per REQUEST_INTERVAL. When the settings flag is
 * on, performance counters are updated on a private HandlerThread, which also runs a
 * self-rescheduling report task. startServer clears the shutdown flags before start(), and
 * releaseServer sets isShuttingDown first so that posting and broadcasting stop before resources
 * are freed.
 */
package com.renvivex.swstclient.module.network.relay

import android.os.Handler
import android.os.HandlerThread
import com.renvivex.log.loglib.XLog
import com.renvivex.swstclient.module.base.api.network.IRelayServer
import com.renvivex.swstclient.module.base.component.EventBus
import com.renvivex.swstclient.module.base.component.action.RemoteDesktopAction
import com.renvivex.swstclient.module.base.util.SettingsStore
import com.renvivex.swstclient.module.network.SocketRelayServer
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelOption
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.socket.SocketChannel
import io.netty.handler.timeout.IdleStateEvent
import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Netty中继服务器实现
 *
 * 基于Netty实现的中继服务器，负责：
 * 1. 监听客户端连接
 * 2. 接收并广播帧数据给所有客户端
 * 3. 管理客户端连接生命周期
 * 4. 提供连接状态监控
 *
 * 主要特性：
 * - 多客户端并发支持
 * - 帧数据广播传输
 * - 连接保活机制
 * - 连接状态监控
 * - 自动资源管理
 *
 * @property clientChannels 当前连接的客户端Channel列表
 * @property lastKeyFrameRequestTime 上次关键帧请求时间，用于避免频繁请求
 *
 * @see SocketRelayServer
 * @see IRelayServer
 * @see IDataReceivedListener
 */
class NettyRelayServer : SocketRelayServer(), IRelayServer, IDataReceivedListener {

    /**
     * Holds the wall-clock millisecond time of the last key-frame request. Because it starts at 0,
     * the first client to connect always triggers a request.
     */
    private var lastKeyFrameRequestTime = 0L

    companion object {
        private const val TAG = "NettyRelayServer"

        /**
         * 帧数据包发送结果监听器
         * 主要处理网络发送异常和客户端清理逻辑
         *
         * @param channel 客户端连接通道
         * @param clientId 客户端唯一标识
         * @param packetSize 数据包大小（字节）
         */
        private class WriteResultListener(
            private val netServer: NettyRelayServer,
            private val channel: Channel,
            private val clientId: String,
            private val packetSize: Long
        ) : GenericFutureListener<Future<in Void>> {

            /**
             * Runs when a single write of a broadcast packet completes. Success credits the bytes
             * to that client's ClientInfo, and failure removes the client from both collections.
             */
            override fun operationComplete(future: Future<in Void>) {
                if (!future.isSuccess) {
                    val cause = future.cause()
                    // A failure whose exception class name contains "ClosedChannel" is treated as
                    // an ordinary disconnect and logged at debug level only, as are failures that
                    // happen during shutdown.
                    val isClosed = cause?.javaClass?.simpleName?.contains("ClosedChannel") == true
                    if (!netServer.isShuttingDown && !isClosed) {
                        XLog.errorWithThrowable(TAG, "send failed: ${cause?.message}", cause)
                    } else {
                        XLog.debug(TAG, "send failed due to channel closure: ${cause?.javaClass?.simpleName}")
                    }
                    try { channel.close() } catch (ce: Exception) {
                        XLog.debug(TAG, "Exception while closing channel: ${ce.message}")
                    }
                    // Removing the client here as well as in channelInactive does no harm, because
                    // removeClientInfo and list removal do nothing when the entry is already gone.
                    netServer.removeClientInfo(channel)
                    netServer.clientChannels.remove(channel)
                    if (isPerformanceMonitoringEnabled() && !netServer.isShuttingDown) {
                        netServer.performanceMetrics.connectionFailures.incrementAndGet()
                    }
                } else {
                    // clientId is the short channel id taken in broadcast, which is the same key
                    // addClientInfo uses. A client with no map entry is skipped.
                    netServer.clientInfoMap[clientId]?.recordBytesSent(packetSize)
                }
            }
        }

        /**
         * The flag is read from SettingsStore on each call, so a change takes effect at the next
         * check rather than at server start.
         */
        fun isPerformanceMonitoringEnabled(): Boolean =
            SettingsStore.getBoolean("key_relay_performance_monitoring", false)

        fun setPerformanceMonitoringEnabled(enabled: Boolean) {
            SettingsStore.putBoolean("key_relay_performance_monitoring", enabled)
        }

        /**
         * Minimum gap in milliseconds between key-frame requests. The check is strict, so with the
         * last request at 8000, clients connecting at 11000 are skipped and clients connecting at
         * 11001 trigger a new request.
         */
        private const val REQUEST_INTERVAL = 3000L  // 3秒间隔
    }

    /**
     * Becomes true only at the end of releaseServer and is reset by startServer. Volatile so that
     * other threads see the change.
     */
    @Volatile
    var isReleased = false
        private set

    /**
     * Read from Netty event-loop threads, from the data callback and from the metrics thread. It
     * gates broadcast, onDataReceived and both posting helpers.
     */
    @Volatile
    private var isShuttingDown = false

    /**
     * CopyOnWriteArrayList lets broadcast remove channels while iterating over a snapshot without
     * a ConcurrentModificationException, and handlers on other threads may add channels at the
     * same time.
     */
    private val clientChannels = CopyOnWriteArrayList<Channel>()
    /**
     * Keyed by the channel's short id. An entry exists only for clients whose remote address is an
     * InetSocketAddress.
     */
    private val clientInfoMap = ConcurrentHashMap<String, ClientInfo>()

    val performanceMetrics = RelayPerformanceMetrics()
    /**
     * Starting at 0 makes the first checkPerformanceLogging call log a report and reset the
     * metrics at once.
     */
    private var lastMetricsLogTime = 0L // 基于系统时钟的时间戳
    private var performanceLogInterval = 60000L // 默认60秒（毫秒）

    // 监控线程
    private var metricsThread: HandlerThread? = null
    private var metricsHandler: Handler? = null
    /**
     * 300000 ms, which is five minutes between periodic reports.
     */
    private var periodicReportInterval = 300000L // 5分钟
    private var isPeriodicReportingEnabled = false

    /**
     * Each accepted child channel gets its own RelayServerHandler instance under the name
     * "relayHandler".
     */
    override fun addHandler(channel: SocketChannel) {
        channel.pipeline().addLast("relayHandler", RelayServerHandler())
    }

    /**
     * 服务器端消息处理器
     *
     * 功能：
     * 1. 管理客户端Channel生命周期
     * 2. 处理客户端连接事件
     * 3. 接收客户端消息并统计字节数
     * 4. 处理连接异常和断开
     */
    private inner class RelayServerHandler : SimpleChannelInboundHandler<ByteBuf>() {

        override fun channelActive(ctx: ChannelHandlerContext) {
            val startTime = if (isPerformanceMonitoringEnabled()) System.currentTimeMillis() else 0L
            try {
                val channel = ctx.channel()
                XLog.debug(TAG, "client active: ${channel.remoteAddress()}")

                // The channel must be in clientChannels before the key-frame request is posted, so
                // that the next frame broadcast reaches this client.
                clientChannels.add(channel)

                // 添加客户端信息
                addClientInfo(channel)

                // 更新性能指标
                if (isPerformanceMonitoringEnabled()) {
                    performanceMetrics.updateConnectionCount(clientChannels.size)
                    performanceMetrics.totalConnections.incrementAndGet()
                }

                // 限制关键帧请求频率（最多3秒一次）
                val currentTime = System.currentTimeMillis()
                // Example: with the last request at 10000 and a connect at 12500, the difference
                // is 2500 and no request is sent. A connect at 13500 gives a difference of 3500,
                // so the request is posted and the timestamp becomes 13500.
                if (currentTime - lastKeyFrameRequestTime > REQUEST_INTERVAL) {
                    XLog.debug(TAG, "request keyframe for new client")
                    EventBus.getInstance().post(RemoteDesktopAction<Any>("RemoteDesktopLogic.request_key_frame"))
                    lastKeyFrameRequestTime = currentTime
                } else {
                    XLog.debug(TAG, "关键帧请求间隔太短，跳过")
                }
            } finally {
                if (isPerformanceMonitoringEnabled()) {
                    val latency = System.currentTimeMillis() - startTime
                    performanceMetrics.recordLatency(latency)
                }
            }
        }

        /**
         * Netty also fires this after the closes in exceptionCaught and userEventTriggered, so the
         * cleanup below may run twice for one channel without effect the second time.
         */
        override fun channelInactive(ctx: ChannelHandlerContext) {
            val channel = ctx.channel()
            XLog.debug(TAG, "client disconnect: ${channel.remoteAddress()}")

            // 移除客户端信息
            removeClientInfo(channel)

            clientChannels.remove(channel)

            // 更新性能指标
            if (isPerformanceMonitoringEnabled()) {
                performanceMetrics.updateConnectionCount(clientChannels.size)
            }
        }

        /**
         * Any pipeline exception ends the client: its info is dropped, the channel is closed, and
         * the failure counter is incremented when monitoring is on.
         */
        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            val channel = ctx.channel()
            XLog.errorWithThrowable(TAG, "channel exception: ${cause.message}", cause)

            // 移除客户端信息
            removeClientInfo(channel)

            ctx.close()
            clientChannels.remove(channel)

            // 更新性能指标
            if (isPerformanceMonitoringEnabled()) {
                performanceMetrics.updateConnectionCount(clientChannels.size)
                performanceMetrics.connectionFailures.incrementAndGet()
            }
        }

        /**
         * IdleStateEvent comes from an idle-state handler placed earlier in the pipeline. Such an
         * event disconnects the client.
         */
        override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
            if (evt is IdleStateEvent) {
                val channel = ctx.channel()
                XLog.debug(TAG, "client idle triggered: ${channel.remoteAddress()}")

                // 移除客户端信息
                removeClientInfo(channel)

                ctx.close()
                clientChannels.remove(channel)

                // 更新性能指标
                if (isPerformanceMonitoringEnabled()) {
                    performanceMetrics.updateConnectionCount(clientChannels.size)
                }
            } else {
                // Other user events are passed on so that later handlers still receive them.
                ctx.fireUserEventTriggered(evt)
            }
        }

        /**
         * Data sent by clients is only counted, never relayed. SimpleChannelInboundHandler
         * releases msg after this method returns.
         */
        override fun channelRead0(ctx: ChannelHandlerContext, msg: ByteBuf) {
            XLog.debug(TAG, "receive from client: ${msg.readableBytes()} bytes")

            // 查找对应的客户端信息并记录字节数
            val channelId = ctx.channel().id().asShortText()
            val clientInfo = clientInfoMap[channelId]
            clientInfo?.recordBytesReceived(msg.readableBytes())

            // 更新性能指标
            if (isPerformanceMonitoringEnabled()) {
                performanceMetrics.recordBytesReceived(msg.readableBytes().toLong())
            }
        }
    }

    override fun getServerPort(): Int {
        return mCurrentPort
    }

    override fun getUpstreamReceiver(): ChannelInboundHandlerAdapter {
        return RelayUpstreamReceiver(this)
    }

    /**
     * Entry point for each upstream frame. Metrics are pushed to the metrics thread so this caller
     * only builds and writes the packet.
     */
    override fun onDataReceived(length: Int, flags: Int, data: ByteArray) {
        if (isShuttingDown) {
            XLog.debug(TAG, "Server is shutting down, ignore data received")
            return
        }

        // When monitoring is off, startTime stays 0 and the finally block records nothing.
        val startTime = if (isPerformanceMonitoringEnabled()) System.currentTimeMillis() else 0L
        try {
            // 统计输入帧
            if (isPerformanceMonitoringEnabled()) {
                val inc = data.size.toLong()
                // 指标统计放到监控线程执行
                safePostToMetrics {
                    performanceMetrics.recordPacketSize(inc)
                    performanceMetrics.recordBytesReceived(inc)
                    performanceMetrics.recordFrame()
                    checkPerformanceLogging()
                }
            }

            // With no clients, no buffer is allocated, but the frame has already been counted and
            // the finally block still records latency.
            if (clientChannels.isEmpty()) {
                return
            }

            // The 8 extra bytes hold the two 4-byte ints written ahead of the payload. A 1000-byte
            // frame becomes a 1008-byte packet: length, then flags, then data.
            val buf = Unpooled.buffer(data.size + 8)
            buf.writeInt(length)
            buf.writeInt(flags)
            buf.writeBytes(data)

            broadcast(buf)
        } finally {
            // 延迟上报在监控线程执行
            if (isPerformanceMonitoringEnabled()) {
                val lat = System.currentTimeMillis() - startTime
                safePostToMetrics { performanceMetrics.recordLatency(lat) }
            }
        }
    }

    /**
     * Sends one packet to every channel in the list. The caller hands over its reference to buf,
     * which this method releases on every path.
     */
    private fun broadcast(buf: ByteBuf) {
        if (isShuttingDown) {
            XLog.debug(TAG, "Server is shutting down, abort broadcast")
            buf.release()
            return
        }
        val t0 = if (isPerformanceMonitoringEnabled()) System.currentTimeMillis() else 0L
        try {
            var isChannelWritable = false
            var totalBytesSent = 0L
            // Iterates over a snapshot of the list, so removing channels inside the loop does not
            // affect which channels are visited.
            for (channel in clientChannels) {
                // Inactive channels are dropped here instead of being written to, which also
                // clears their ClientInfo.
                if (!channel.isActive) {
                    XLog.debug(TAG, "channel not active or writable, remove: ${channel.remoteAddress()}")
                    removeClientInfo(channel)
                    clientChannels.remove(channel)
                    continue
                }
                // The volatile flag is checked again for each channel because releaseServer may
                // start while the loop runs. Once it is set, no further writes are issued.
                if (!isShuttingDown) {  // 防止异步状态突变
                    val channelId = channel.id().asShortText()
                    val packetSize = buf.readableBytes().toLong()
                    try {
                        // Each write gets a retained duplicate that shares the bytes and raises
                        // the reference count, and Netty releases it once the write finishes. With
                        // 3 clients the count goes 1 → 4, then to 3 at the release below, then to
                        // 0 after the third write completes.
                        val writeFuture = channel.writeAndFlush(buf.retainedDuplicate())
                        // packetSize is captured before the write, so the listener credits the
                        // header plus payload, for example 1008 bytes for a 1000-byte frame.
                        writeFuture.addListener(WriteResultListener(this, channel, channelId, packetSize))
                        totalBytesSent += buf.readableBytes().toLong()
                    } catch (e: Exception) {
                        XLog.errorWithThrowable(TAG, "Exception during writeAndFlush: ${e.message}", e)
                        removeClientInfo(channel)
                        clientChannels.remove(channel)
                    }
                    // Set after any write attempt, including one that threw. It stays false only
                    // when no channel reached this point.
                    isChannelWritable = true
                } else {
                    XLog.debug(TAG, "Server shutdown detected during broadcast, stop sending")
                    break
                }
            }
            // Drops the reference this method owns. The duplicates still held by in-flight writes
            // keep the memory alive.
            buf.release()
            if (isPerformanceMonitoringEnabled()) {
                performanceMetrics.updateConnectionCount(clientChannels.size)
                performanceMetrics.recordBytesSent(totalBytesSent)
                performanceMetrics.recordForwardFrame() // 统计发送的帧
            }
            // If no write was attempted but the list still holds channels, for example because the
            // loop stopped at the first channel on shutdown, both the list and the map are
            // emptied.
            if (!isChannelWritable && clientChannels.isNotEmpty()) {
                clientChannels.clear()
                clientInfoMap.clear()
            }
        } catch (e: Exception) {
            XLog.errorWithThrowable(TAG, "Exception in broadcast method: ${e.message}", e)
            buf.release()
        } finally {
            if (isPerformanceMonitoringEnabled()) {
                val lat = System.currentTimeMillis() - t0
                performanceMetrics.recordLatency(lat)
            }
        }
    }

    /**
     * The backlog of 128 applies to the listening socket. Keep-alive and TCP_NODELAY apply to each
     * accepted client, so small packets go out without Nagle delay.
     */
    override fun setOption(serverBootstrap: ServerBootstrap) {
        serverBootstrap.option(ChannelOption.SO_BACKLOG, 128)
            .childOption(ChannelOption.SO_KEEPALIVE, true)
            .childOption(ChannelOption.TCP_NODELAY, true)
    }
    
    /**
     * 添加客户端信息
     */
    private fun addClientInfo(channel: Channel) {
        val remoteAddress = channel.remoteAddress()
        // Other address types get no ClientInfo, so byte counts for those clients are skipped in
        // channelRead0 and in WriteResultListener.
        if (remoteAddress is InetSocketAddress) {
            val channelId = channel.id().asShortText()
            val ipAddress = remoteAddress.address.hostAddress ?: "unknown"
            val port = remoteAddress.port

            val clientInfo = ClientInfo(channelId, ipAddress, port)
            clientInfoMap[channelId] = clientInfo

            XLog.debug(TAG, "添加客户端: ${clientInfo.ipAddress}:${clientInfo.port}")
        }
    }
    
    /**
     * 移除客户端信息
     */
    private fun removeClientInfo(channel: Channel) {
        // Removal is by the same short id as insertion. A second call for the same channel finds
        // nothing and logs nothing.
        val channelId = channel.id().asShortText()
        val clientInfo = clientInfoMap.remove(channelId)

        clientInfo?.let {
            val duration = it.getFormattedDuration()
            XLog.debug(TAG, "移除客户端: ${it.ipAddress}:${it.port}, 连接时长: $duration")
        }
    }
    
    /**
     * 获取所有客户端信息
     */
    fun getAllClientInfo(): List<ClientInfo> {
        return clientInfoMap.values.toList()
    }
    
    /**
     * 获取当前输入帧率（s）
     */
    fun getCurrentFrameRate(): Double {
        return performanceMetrics.getCurrentFrameRate()
    }
    
    /**
     * 生成客户端信息报告
     */
    fun generateClientInfoReport(): String {
        // Produces a header line with the client count and then one numbered line per client from
        // getShortSummary, starting at 1.
        val clients = getAllClientInfo()
        if (clients.isEmpty()) {
            return "当前没有连接的客户端"
        }

        val sb = StringBuilder()
        sb.appendLine("当前连接的客户端 (${clients.size}):")
        clients.forEachIndexed { index, client ->
            sb.appendLine("${index + 1}. ${client.getShortSummary()}")
        }
        return sb.toString()
    }
    
    /**
     * 启动定期性能报告
     */
    fun startPeriodicReporting() {
        // Clears every callback and message on the metrics handler, including pending metrics
        // tasks, so at most one report chain stays scheduled.
        stopPeriodicReporting() // 确保只有一个定时器在运行
        isPeriodicReportingEnabled = true
        safePostDelayedToMetrics(periodicReportRunnable, periodicReportInterval)
        XLog.info(TAG, "启动定时性能报告，间隔: ${periodicReportInterval}ms")
    }
    
    /**
     * 停止定期性能报告
     */
    fun stopPeriodicReporting() {
        isPeriodicReportingEnabled = false
        try {
            metricsHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            XLog.debug(TAG, "ignore removeCallbacks exception: ${e.message}")
        }
        XLog.info(TAG, "停止定时性能报告")
    }
    
    /**
     * 设置定时性能报告间隔
     * @param intervalMs 报告间隔（毫秒）
     */
    fun setPeriodicReportInterval(intervalMs: Long) {
        // Zero or negative values are ignored. If reporting is active it is restarted, so the new
        // interval applies from now instead of after the pending run.
        if (intervalMs > 0) {
            periodicReportInterval = intervalMs
            if (isPeriodicReportingEnabled) {
                stopPeriodicReporting()
                startPeriodicReporting()
            }
        }
    }
    
    /**
     * 定期报告任务
     */
    private val periodicReportRunnable = object : Runnable {
        // Reschedules itself while reporting is enabled even when monitoring is off, but logs a
        // report only when both are on.
        override fun run() {
            if (isPeriodicReportingEnabled && isPerformanceMonitoringEnabled()) {
                // 生成并打印性能报告
                logPerformanceReport()
            }
            if (isPeriodicReportingEnabled) {
                safePostDelayedToMetrics(this, periodicReportInterval)
            }
        }
    }

    /**
     * Must run before any post. It creates and starts a new RelayMetricsThread when there is none
     * or the old one has died, quitting the old thread first.
     */
    private fun ensureMetricsLoopPrepared() {
        if (metricsThread == null || metricsThread?.isAlive != true) {
            runCatching { metricsThread?.quitSafely() }
            metricsThread = HandlerThread("RelayMetricsThread").also { it.start() }
            metricsHandler = Handler(metricsThread!!.looper)
        } else if (metricsHandler == null) {
            // The thread is alive but has lost its handler, so a new handler is bound to the
            // existing looper.
            metricsHandler = Handler(metricsThread!!.looper)
        }
    }

    /**
     * 检查并记录性能指标
     * 
     * 每隔指定时间（默认60秒）记录一次性能指标日志
     */
    private fun checkPerformanceLogging() {
        // Called only from metrics-thread tasks, so lastMetricsLogTime and the reset are not
        // touched by other threads here.
        if (!isPerformanceMonitoringEnabled()) return
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastMetricsLogTime >= performanceLogInterval) {
            logPerformanceReport()
            // Metrics are reset after each logged report, so each report covers roughly one
            // performanceLogInterval of data, which is 60 s by default.
            performanceMetrics.reset()
            lastMetricsLogTime = currentTime
        }
    }

    private fun logPerformanceReport() {
        if (isPerformanceMonitoringEnabled()) {
            val metricsReport = performanceMetrics.generateReport()
            val clientReport = generateClientInfoReport()
            XLog.info(TAG, "$metricsReport\n$clientReport")
        }
    }

    override fun releaseServer() {
        // Set first so broadcast, onDataReceived and both posting helpers refuse new work before
        // channels and the metrics thread are torn down.
        isShuttingDown = true
        stopPeriodicReporting()

        runCatching {
            clientChannels.forEach {
                runCatching { it.close() }
            }
        }
        clientChannels.clear()
        clientInfoMap.clear()

        // quitSafely lets messages that are already due run before the looper exits. The handler
        // reference is then cleared, so a later ensureMetricsLoopPrepared builds a new thread.
        runCatching { metricsThread?.quitSafely() }
        metricsThread = null
        metricsHandler = null

        stop()

        XLog.debug(TAG, "Released relay server")
        isReleased = true
    }

    /**
     * Both flags are cleared before start() so that frames arriving right after startup are not
     * rejected.
     */
    override fun startServer() {
        isShuttingDown = false
        isReleased = false
        start()
        XLog.debug(TAG, "Started relay server on port $mCurrentPort")
        if (isPerformanceMonitoringEnabled()) {
            // The metrics thread and periodic reports are started only when monitoring is on at
            // this moment. If monitoring is turned on later, the thread is created lazily by the
            // posting helpers.
            ensureMetricsLoopPrepared()
            startPeriodicReporting()
        }
    }

    /**
     * Returns without posting during shutdown. Otherwise it ensures a live looper, and any failure
     * to post is logged and the task is dropped.
     */
    private fun safePostToMetrics(block: () -> Unit) {
        if (isShuttingDown) return
        ensureMetricsLoopPrepared()
        try {
            metricsHandler?.post(block)
        } catch (t: IllegalStateException) {
            // Handler 已死，丢弃任务
            XLog.debug(TAG, "metrics handler dead, drop task: ${t.message}")
        } catch (t: Throwable) {
            XLog.debug(TAG, "metrics post failed: ${t.message}")
        }
    }

    /**
     * Same guards as safePostToMetrics, for tasks delayed by delayMs milliseconds, such as the
     * periodic report runnable rescheduling itself.
     */
    private fun safePostDelayedToMetrics(task: Runnable, delayMs: Long) {
        if (isShuttingDown) return
        ensureMetricsLoopPrepared()
        try {
            metricsHandler?.postDelayed(task, delayMs)
        } catch (t: IllegalStateException) {
            XLog.debug(TAG, "metrics handler dead (delayed), drop task: ${t.message}")
        } catch (t: Throwable) {
            XLog.debug(TAG, "metrics postDelayed failed: ${t.message}")
        }
    }

}

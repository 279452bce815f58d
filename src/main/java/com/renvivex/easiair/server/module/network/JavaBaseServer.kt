/*
 * Runs a blocking ServerSocket accept loop on a thread pool and hands each accepted client Socket
 * to onClientConnected, which subclasses override. start takes a port from a shared descending
 * counter, opens the socket and submits the BossServerThread loop. stop clears keepAlive, closes
 * the socket so that accept returns, and shuts the pool down. currentPort also serves as the
 * running flag: 0 means stopped. A failure to open the socket, or a non-socket error in the loop,
 * goes to onOpenSocketFailed, which calls start again while allowFaultCount remains.
 */
package com.renvivex.easiair.server.module.network

import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.renvivex.log.loglib.XLog
import com.renvivex.swstclient.module.network.SocketServer
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 基于Java标准Socket的服务器基类
 * 提供基础的服务器启动、停止等基础功能
 *
 * 用法：
 * 继承此类并实现，onClientConnected() 方法，当有新客户端连接时回调，返回客户端的 Socket
 */
open class JavaBaseServer : SocketServer {
    companion object {
        private const val TAG = "JavaBaseServer"

        /**
         * Shared by every instance in the process, so each getLeisurePort call on any server moves
         * the next port down by one.
         */
        private var sOffsetPort = 0
    }

    private lateinit var serverSocket: ServerSocket

    private lateinit var bossServerThread: BossServerThread

    /**
     * 获取空余端口
     */
    override fun getLeisurePort(): Int {
        // Returns the value before the increment: the first call gives 49299, the next 49298.
        return 49299 - (sOffsetPort++)
    }

    private var currentPort = 0

    override fun getPort(): Int {
        return currentPort
    }

    /**
     * Retry budget fixed when the instance is created: if 3 ports were already handed out, it
     * starts at 77.
     */
    private var allowFaultCount = (80 - sOffsetPort)

    /**
     * 当前socket开启失败
     */
    override fun onOpenSocketFailed() {
        // Each retry calls start, which takes the next lower port; at 0 the call returns without
        // restarting.
        if (allowFaultCount > 0) {
            --allowFaultCount
            start()
        }
    }

    /**
     * Runs on the accept thread, so the next accept waits until this returns.
     */
    protected open fun onClientConnected(clientSocket: Socket) {}

    inner class BossServerThread : Runnable {
        /**
         * Volatile so that stop, running on another thread, can end the loop; the new value is
         * seen once accept returns or throws.
         */
        @Volatile
        var keepAlive = true

        override fun run() {
            XLog.debug(TAG, "bossServerThread start run")
            while (keepAlive) {
                try {
                    XLog.debug(TAG, "waiting for client connection...")
                    // accept方法为阻塞方法
                    // 新客户端连接时 返回一个Socket
                    val clientSocket = serverSocket.accept()
                    XLog.debug(TAG, "new client connected: ${clientSocket.inetAddress}")

                    onClientConnected(clientSocket)
                } catch (e: Exception) {
                    // After stop, closing the socket makes accept throw and that exception is
                    // ignored. While running, a SocketException is only logged, and other
                    // exceptions go to onOpenSocketFailed.
                    if (keepAlive) {
                        XLog.errorWithThrowable(TAG, "catch exception when accept socket", e)
                        if (e !is SocketException) {
                            onOpenSocketFailed()
                        }
                    }
                }
            }
            XLog.debug(TAG, "bossServerThread stopped")
        }

    }

    /**
     * Core 5 and max 20 threads with a SynchronousQueue, so each task goes straight to a thread
     * and execute rejects it when all 20 are busy.
     */
    protected var executorService = ThreadPoolExecutor(
        5,
        20,
        60,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactoryBuilder().setNameFormat(this::class.simpleName + "-%d") // 为线程命名
            .setPriority(5)
            .build()
    )

    override fun start() {
        try {
            if (currentPort != 0) {
                XLog.debug(TAG, "JavaBaseServer already started at port: $currentPort")
                return
            }

            // stop calls shutdownNow, so a pool left from an earlier run is replaced with one
            // using the same settings.
            if (executorService.isShutdown) {
                executorService = ThreadPoolExecutor(
                    5,
                    20,
                    60,
                    TimeUnit.SECONDS,
                    SynchronousQueue(),
                    ThreadFactoryBuilder().setNameFormat(this::class.simpleName + "-%d")
                        .setPriority(5)
                        .build()
                )
            }

            // 获取可用端口
            val port = getLeisurePort()
            XLog.debug(TAG, "trying to start server at port: $port")

            // 创建服务器Socket
            serverSocket = ServerSocket(port)
            // The port is read back from the bound socket; a nonzero value marks the server as
            // started.
            currentPort = serverSocket.localPort

            XLog.debug(TAG, "server started successfully at port: $currentPort")

            // 启动监听线程
            bossServerThread = BossServerThread()
            executorService.execute(bossServerThread)
        } catch (e: Exception) {
            XLog.errorWithThrowable(TAG, "failed to start server", e)
            // Any failure, such as the port already being in use, may lead to a restart on the
            // next lower port.
            onOpenSocketFailed()
        }
    }

    override fun stop() {
        XLog.debug(TAG, "stopping JavaBaseServer at port: $currentPort")
        if (currentPort == 0) {
            XLog.debug(TAG, "server not running")
            return
        }

        // keepAlive is cleared before the close, so the exception the close causes in accept is
        // treated as shutdown, not as an error.
        try {
            // 停止监听线程
            bossServerThread.keepAlive = false

            // 关闭服务器Socket
            serverSocket.close()

            // 关闭线程池
            executorService.shutdownNow()

            // Reset only after all three steps succeed; if one throws, currentPort stays set and
            // start still sees the server as running.
            currentPort = 0
            XLog.debug(TAG, "server stopped successfully")
        } catch (e: Exception) {
            XLog.errorWithThrowable(TAG, "error stopping server", e)
        }
    }
}

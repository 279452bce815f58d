/*
 * Keeps a process-wide list of listeners and pushes a fresh connection snapshot to each of them
 * whenever the event bus carries one of four remote desktop actions. The bus subscription is
 * created in the object's init block, so it starts on first access to the object. cleanup disposes
 * it and empties the list, and nothing here subscribes again afterwards. Snapshots and
 * received-byte records are passed to the connection manager's connector, and only when that
 * connector is a RemoteDesktopConnector.
 */
package com.renvivex.swstclient.module.network

import androidx.annotation.Keep

import com.renvivex.swstclient.module.base.component.EventBus
import com.renvivex.swstclient.module.base.component.action.RemoteDesktopAction

import io.reactivex.disposables.Disposable

import java.util.concurrent.CopyOnWriteArrayList

import app.AppContext

@Keep
object ConnectionInfoProvider {

    private const val TAG = "ConnectionInfoProvider"
    private var connectionStateDisposable: Disposable? = null
    /**
     * Iteration runs over a snapshot, so listeners can be added or removed while a notification is
     * in progress.
     */
    private val connectionStateListeners = CopyOnWriteArrayList<ConnectionStateListener>()

    init {
        registerConnectionStateListener()
    }

    private fun notifyConnectionStateChanged(connectionInfo: ConnectionMetrics.ConnectionInfo) {
        connectionStateListeners.forEach { listener ->
            try {
                listener.onConnectionStateChanged(connectionInfo)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 监听连接状态事件
     */
    private fun registerConnectionStateListener() {
        // The action's payload is ignored; each matching action only triggers a new snapshot read.
        connectionStateDisposable = EventBus
            .observe(RemoteDesktopAction::class.java)
            .filter { action ->
                action.action == "RemoteDesktopLogic.start_request" ||
                        action.action == "RemoteDesktopLogic.stop_request" ||
                        action.action == "RemoteDesktopLogic.success" ||
                        action.action == "RemoteDesktopLogic.fail"
            }
            .subscribe {
                // 获取最新的连接信息并通知监听器
                val connectionInfo = getConnectionInfo()
                notifyConnectionStateChanged(connectionInfo)
            }
    }

    @Keep
    interface ConnectionStateListener {
        fun onConnectionStateChanged(connectionInfo: ConnectionMetrics.ConnectionInfo)
    }

    /**
     * 添加连接状态监听器
     */
    fun addConnectionStateListener(listener: ConnectionStateListener) {
        // Adding the same listener twice still leaves a single entry.
        if (!connectionStateListeners.contains(listener)) {
            connectionStateListeners.add(listener)
        }
    }

    /**
     * 移除连接状态监听器
     */
    fun removeConnectionStateListener(listener: ConnectionStateListener) {
        connectionStateListeners.remove(listener)
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        connectionStateDisposable?.dispose()
        connectionStateDisposable = null
        // The init block does not run again, so events are no longer observed after this call.
        connectionStateListeners.clear()
    }

    /**
     * 获取当前连接信息的快照
     */
    fun getConnectionInfo(): ConnectionMetrics.ConnectionInfo {
        return try {
            val connector = AppContext.getConnectionManager().remoteDesktopConnector
            // Any other connector type gives an "UNKNOWN" placeholder with empty address and zero
            // metrics, and a thrown exception gives the same shape labelled "ERROR".
            if (connector is RemoteDesktopConnector) {
                connector.getConnectionMetrics()
            } else {
                ConnectionMetrics.ConnectionInfo("UNKNOWN", "", 0.0, 0.0, 0L, 0L, 0L)
            }
        } catch (e: Exception) {
            // 如果无法获取连接器，返回错误状态的连接信息
            ConnectionMetrics.ConnectionInfo("ERROR", "", 0.0, 0.0, 0L, 0L, 0L)
        }
    }

    /**
     * 记录接收到的数据
     */
    @JvmStatic
    fun recordDataReceived(bytes: Int, timestamp: Long) {
        // Nothing is recorded when the connector is of another type or its lookup throws.
        try {
            val connector = AppContext.getConnectionManager().remoteDesktopConnector
            if (connector is RemoteDesktopConnector) {
                connector.recordDataReceived(bytes, timestamp)
            }
        } catch (e: Exception) {
            // 如果无法记录数据包，忽略
        }
    }
}

package com.renvivex.swstclient.module.network

/**
 * The state of one video link and what it has received: status, address, totals and rates since
 * it connected.
 */
class ConnectionMetrics {

    enum class ConnectionStatus { CONNECTING, CONNECTED, DISCONNECTED, FAILED }

    /**
     * A snapshot: rates in bytes and packets per second over the time since the link connected.
     */
    data class ConnectionInfo(
        val status: String,
        val serverAddress: String,
        val bytesPerSecond: Double,
        val packetsPerSecond: Double,
        val totalBytes: Long,
        val totalPackets: Long,
        val connectedMillis: Long
    )

    private var status = ConnectionStatus.DISCONNECTED
    private var serverAddress = ""
    private var connectedAt = 0L
    private var totalBytes = 0L
    private var totalPackets = 0L

    /**
     * Synchronized with the other methods so a snapshot never sees a half-reset set of counters.
     */
    @Synchronized
    fun setConnectionStatus(status: ConnectionStatus) {
        // Only the change into CONNECTED restarts the clock and the totals; a repeated CONNECTED
        // keeps them.
        if (status == ConnectionStatus.CONNECTED && this.status != ConnectionStatus.CONNECTED) {
            connectedAt = System.currentTimeMillis()
            totalBytes = 0
            totalPackets = 0
        }
        this.status = status
    }

    @Synchronized
    fun setServerAddress(host: String, port: Int) {
        serverAddress = "$host:$port"
    }

    @Synchronized
    fun recordDataReceived(bytes: Int, timestamp: Long) {
        totalBytes += bytes
        totalPackets++
    }

    @Synchronized
    fun getCurrentMetrics(): ConnectionInfo {
        // Outside CONNECTED the duration and rates read 0 while the totals are kept. Rates average
        // over the whole connection: 5,000,000 bytes after 10 s give 500,000 B/s.
        val millis = if (status == ConnectionStatus.CONNECTED) System.currentTimeMillis() - connectedAt else 0L
        val seconds = millis / 1000.0
        return ConnectionInfo(
            status.name, serverAddress,
            if (seconds > 0) totalBytes / seconds else 0.0,
            if (seconds > 0) totalPackets / seconds else 0.0,
            totalBytes, totalPackets, millis
        )
    }
}

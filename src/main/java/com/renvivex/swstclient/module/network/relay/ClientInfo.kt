package com.renvivex.swstclient.module.network.relay

import java.util.concurrent.atomic.AtomicLong

/**
 * One client of the relay: where it is, since when, and the bytes sent to and received from it.
 */
class ClientInfo(val id: String, val ipAddress: String, val port: Int) {

    /**
     * Set when the object is created, which counts as the connect time.
     */
    private val connectedAt = System.currentTimeMillis()
    private val bytesSent = AtomicLong()
    private val bytesReceived = AtomicLong()

    fun recordBytesSent(bytes: Long) {
        bytesSent.addAndGet(bytes)
    }

    fun recordBytesReceived(bytes: Int) {
        bytesReceived.addAndGet(bytes.toLong())
    }

    /**
     * How long the client has been connected, as h:mm:ss.
     */
    fun getFormattedDuration(): String {
        // Whole seconds, and hours do not wrap at 24: 3725 s gives "1:02:05", 90000 s gives
        // "25:00:00".
        val seconds = (System.currentTimeMillis() - connectedAt) / 1000
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    fun getShortSummary(): String =
        "$ipAddress:$port ($id) for ${getFormattedDuration()}, sent ${bytesSent.get()} B, received ${bytesReceived.get()} B"
}

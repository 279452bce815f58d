/*
 * Keeps the relay's counters in atomic fields that any thread can update without a lock, and turns
 * them into a one-line report. Each record or update method touches only its own counters. reset
 * zeroes the frame, byte, packet and latency counters and restarts the clock the frame rate
 * divides by, while the three connection counts survive it. generateReport reads each counter
 * separately, one after another.
 */
package com.renvivex.swstclient.module.network.relay

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The relay's counters since the last reset: frames and bytes in and out, packet sizes, latency
 * and connections.
 */
class RelayPerformanceMetrics {

    /**
     * Public so callers can increment them directly; reset never clears them, so they count over
     * this object's whole life.
     */
    val connectionFailures = AtomicInteger()
    val totalConnections = AtomicInteger()

    /**
     * Set rather than added to: it holds the last count given to updateConnectionCount, and reset
     * leaves it as is.
     */
    private val connections = AtomicInteger()
    private val framesIn = AtomicLong()
    private val framesOut = AtomicLong()
    private val bytesIn = AtomicLong()
    private val bytesOut = AtomicLong()
    private val packets = AtomicLong()
    private val packetBytes = AtomicLong()
    private val latencyTotal = AtomicLong()
    private val latencyCount = AtomicLong()
    private val maxLatency = AtomicLong()
    @Volatile
    private var since = System.currentTimeMillis()

    fun updateConnectionCount(count: Int) = connections.set(count)

    fun recordLatency(millis: Long) {
        latencyTotal.addAndGet(millis)
        latencyCount.incrementAndGet()
        // Keeps the largest latency seen: with 40 stored, recording 25 leaves 40 and recording 70
        // stores 70.
        maxLatency.accumulateAndGet(millis) { a, b -> maxOf(a, b) }
    }

    fun recordBytesReceived(bytes: Long) = bytesIn.addAndGet(bytes)

    fun recordPacketSize(bytes: Long) {
        packets.incrementAndGet()
        packetBytes.addAndGet(bytes)
    }

    fun recordFrame() = framesIn.incrementAndGet()

    fun recordBytesSent(bytes: Long) = bytesOut.addAndGet(bytes)

    fun recordForwardFrame() = framesOut.incrementAndGet()

    /**
     * Input frames per second since the last reset.
     */
    fun getCurrentFrameRate(): Double {
        // Elapsed milliseconds become fractional seconds: 300 frames 10 000 ms after a reset give
        // 30.0. In the same millisecond as the reset, seconds is 0 and the rate is 0.0 rather than
        // a division by zero.
        val seconds = (System.currentTimeMillis() - since) / 1000.0
        return if (seconds > 0) framesIn.get() / seconds else 0.0
    }

    fun reset() {
        // The connection counters are left out, so reset clears traffic but not client counts.
        for (counter in listOf(framesIn, framesOut, bytesIn, bytesOut, packets, packetBytes, latencyTotal, latencyCount, maxLatency)) {
            counter.set(0)
        }
        since = System.currentTimeMillis()
    }

    fun generateReport(): String {
        // Averages use integer division and are truncated: 10 packets totalling 15 005 bytes
        // report 1500 B. With no packets or latencies the average is 0.
        val averagePacket = if (packets.get() > 0) packetBytes.get() / packets.get() else 0
        val averageLatency = if (latencyCount.get() > 0) latencyTotal.get() / latencyCount.get() else 0
        return "relay: ${connections.get()} clients (${totalConnections.get()} in all, ${connectionFailures.get()} failed), " +
                "in ${framesIn.get()} frames / ${bytesIn.get()} B (%.1f fps, average packet $averagePacket B), ".format(getCurrentFrameRate()) +
                "out ${framesOut.get()} frames / ${bytesOut.get()} B, latency average $averageLatency ms, max ${maxLatency.get()} ms"
    }
}

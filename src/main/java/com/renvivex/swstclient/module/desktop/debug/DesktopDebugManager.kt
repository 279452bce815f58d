package com.renvivex.swstclient.module.desktop.debug

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Collects the remote desktop's debug figures while debug mode is on and hands each update to
 * its listeners (the debug overlay).
 */
class DesktopDebugManager private constructor() {

    companion object {
        @Volatile
        private var instance: DesktopDebugManager? = null

        /**
         * Double-checked locking. The volatile field lets the unlocked read see a fully built
         * instance, and the lock makes sure only one is ever created.
         */
        fun getInstance(): DesktopDebugManager =
            instance ?: synchronized(this) { instance ?: DesktopDebugManager().also { instance = it } }
    }

    data class DebugInfo(val decoderInfo: DecoderInfo?) {
        /**
         * The decoder's figures: rates per second, the delay of the frames waiting (ms), its name
         * and state, totals, picture size, received bits per second and frames per second.
         */
        data class DecoderInfo(
            val decodeFrameRate: Double,
            val renderFrameRate: Double,
            val cacheDelay: Long,
            val decoderName: String,
            val decoderStatus: String,
            val totalFramesDecoded: Long,
            val totalFramesRendered: Long,
            val width: Int,
            val height: Int,
            val bitrate: Long,
            val receiveFrequency: Int
        )
    }

    fun interface Listener {
        fun onDebugInfo(info: DebugInfo)
    }

    @Volatile
    var isDebugMode = false
        private set

    @Volatile
    var debugInfo = DebugInfo(null)
        private set

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun enableDebugMode() {
        isDebugMode = true
    }

    fun disableDebugMode() {
        isDebugMode = false
    }

    fun addListener(listener: Listener) {
        // The same listener added twice is kept once, so it gets one call per update.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun updateDecoderInfo(info: DebugInfo.DecoderInfo) {
        // Updates that arrive while debug mode is off are dropped, so debugInfo keeps the last one
        // taken while it was on.
        if (!isDebugMode) return
        val update = DebugInfo(info)
        debugInfo = update
        // Listeners run on the caller's thread. The copy-on-write list lets a listener remove
        // itself during this loop.
        listeners.forEach { it.onDebugInfo(update) }
    }
}

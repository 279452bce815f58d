/*
 * Defines the shared base for audio decoders. It holds the decoding settings, a background
 * HandlerThread on which subclass messages run, an optional AudioTrackPlayer and a callback for
 * PCM output and lifecycle events. A concrete Builder collects the settings, and setup copies them
 * onto the decoder after starting the handler thread. So setup must run before any message is
 * posted to audioHandler or decodeMimeType is read. Subclasses move codecState through the State
 * values and report results through the protected on* helpers, each of which does nothing when no
 * callback was given.
 */
package com.renvivex.libmediacodec

import android.media.AudioDeviceInfo
import android.media.MediaCodecInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Process
import android.os.SystemClock

import com.renvivex.libmediacodec.model.AudioUnit
import com.renvivex.libmediacodec.player.AudioTrackPlayer

abstract class AbsAudioDecoder {
    companion object {
        /**
         * Defaults used both for the decoder fields and for a fresh Builder: 48,000 Hz stereo at
         * 192,000 bit/s with 16 bits per sample.
         */
        const val DEFAULT_SAMPLE_RATE = 48_000
        const val DEFAULT_CHANNEL_COUNT = 2
        const val DEFAULT_BITRATE = 192_000
        const val DEFAULT_BIT_PER_SAMPLE = 16
    }

    protected var sampleRate = DEFAULT_SAMPLE_RATE
    protected var channelCount: Int = DEFAULT_CHANNEL_COUNT
    protected var bitrate = DEFAULT_BITRATE
    protected var bitPerSample = DEFAULT_BIT_PER_SAMPLE
    protected var useCacheQueue = false
    protected var dumpPcmFile = false
    protected var adtsEnabled = false
    protected var playOnDecoded = true
    protected var fileDir = ""
    protected var bitDepth = 2
    protected lateinit var decodeMimeType: String
    protected lateinit var audioDecoderThread: HandlerThread
    protected lateinit var audioHandler: Handler
    protected var audioDecoderCallback: IAudioDecoderCallback? = null
    protected var identifier = ""
    /**
     * Starts uninitialized; only subclasses change it in the code here, and isRunning reads it.
     */
    protected var codecState: State = State.STATE_UNINITIALIZED
    /**
     * Assigned only by subclasses; the device methods below check isInitialized before touching
     * it.
     */
    protected lateinit var audioTrackPlayer: AudioTrackPlayer


    interface IAudioDecoderCallback {
        companion object {
            /**
             * Codes passed as the first argument of onError; onDecoderError forwards them
             * unchanged.
             */
            const val ERROR_CONFIG_FAILED = 0x01
            const val ERROR_ILLEGAL_STATE = 0x02
            const val ERROR_MEDIACODEC_EX = 0x03
        }

        fun onPcmData(pcmData: ByteArray, presentationTime: Long)
        fun onError(errorCode: Int, errorMsg: String)
        fun onDecoderStart()
        fun onDecoderStop()
    }


    /**
     * Each call creates and starts a new thread, named with the current elapsedRealtime
     * milliseconds, at urgent-audio priority. It then binds audioHandler to that thread's looper,
     * so every message sent to the handler is processed there.
     */
    private fun initHandlerThread() {
        audioDecoderThread =
            HandlerThread("AudioDecoderThread-" + SystemClock.elapsedRealtime(), Process.THREAD_PRIORITY_URGENT_AUDIO)
        audioDecoderThread.start()
        audioHandler = object: Handler(audioDecoderThread.looper) {
            override fun handleMessage(msg: Message) {
                // The base Handler handling runs first, then the message goes to the subclass on
                // the decoder thread.
                super.handleMessage(msg)
                handlerInternalMessage(msg)
            }
        }
    }

    /**
     * Called on audioDecoderThread for every message delivered to audioHandler; the message codes
     * are defined by the subclass.
     */
    abstract fun handlerInternalMessage(msg: Message)

    abstract fun start()

    abstract fun pause()

    abstract fun resume()

    abstract fun stop()

    open fun isRunning(): Boolean {
        // Only STATE_RUNNING counts; CONFIGURED, STOPPING and every other state return false.
        return codecState == State.STATE_RUNNING
    }

    abstract fun addAudioFrame(audioUnit: AudioUnit)
    abstract fun addAudioFrame(data: ByteArray, timestamp: Long)

    /**
     * Returns null when no player has been assigned, so callers need not know whether playback was
     * set up.
     */
    open fun getCurrentAudioDevice(): AudioDeviceInfo? {
        if (this::audioTrackPlayer.isInitialized) {
            return audioTrackPlayer.getCurrentAudioDevice()
        }
        return null
    }

    /**
     * Returns false without effect when no player exists; otherwise it returns the player's own
     * result.
     */
    open fun setPreferredAudioDevice(audioDeviceInfo: AudioDeviceInfo?): Boolean {
        if (this::audioTrackPlayer.isInitialized) {
            return audioTrackPlayer.setPreferredDevice(audioDeviceInfo)
        }
        return false
    }

    abstract fun setVolume(volume: Float)

    /**
     * These helpers run on whatever thread calls them and skip silently when audioDecoderCallback
     * is null.
     */
    protected fun onPcmDataAvailable(data: ByteArray, pts: Long) {
        audioDecoderCallback?.onPcmData(data, pts)
    }

    protected fun onDecoderStart() {
        audioDecoderCallback?.onDecoderStart()
    }

    protected fun onDecoderStop() {
        audioDecoderCallback?.onDecoderStop()
    }

    protected fun onDecoderError(errorCode: Int, errorMsg: String) {
        audioDecoderCallback?.onError(errorCode, errorMsg)
    }

    /**
     * Starts the handler thread before copying settings, then returns this so the call can be
     * chained. Every field except sampleRate is overwritten, even with an empty string or a null
     * callback left on the builder. For example, a builder with sampleRate 0 and channelCount 1
     * keeps the current 48,000 Hz rate but switches to mono.
     */
    open fun setup(builder: Builder): AbsAudioDecoder {
        initHandlerThread()
        builder.also {
            // A sample rate of 0 keeps the current value
            if (it.sampleRate != 0) {
                this@AbsAudioDecoder.sampleRate = it.sampleRate
            }

            this@AbsAudioDecoder.channelCount = it.channelCount
            this@AbsAudioDecoder.bitrate = it.bitrate
            this@AbsAudioDecoder.dumpPcmFile = it.dumpPcmFile
            this@AbsAudioDecoder.playOnDecoded = it.playOnDecoded
            this@AbsAudioDecoder.fileDir = it.fileDir
            this@AbsAudioDecoder.bitDepth = it.bitDepth
            this@AbsAudioDecoder.adtsEnabled = it.adtsEnabled
            // decodeMimeType is lateinit and is assigned only here; reading it before setup throws
            // UninitializedPropertyAccessException.
            this@AbsAudioDecoder.decodeMimeType = it.decoderType
            this@AbsAudioDecoder.bitPerSample = it.bitsPerSample
            this@AbsAudioDecoder.identifier = it.identifier
            this@AbsAudioDecoder.useCacheQueue = it.useCacheQueue
            this@AbsAudioDecoder.audioDecoderCallback = it.audioDecoderCallback
        }
        return this
    }

    /**
     * Settings holder whose fluent setters each return the same Builder. identifier and
     * decoderType are open so subclasses can override them, and subclasses supply build.
     */
    abstract class Builder(identifier: String, decoderType: String) {
        open val identifier: String = identifier
        open val decoderType: String = decoderType
        var sampleRate: Int = DEFAULT_SAMPLE_RATE
        var channelCount: Int = DEFAULT_CHANNEL_COUNT
        var bitrate: Int = DEFAULT_BITRATE
        var playOnDecoded = true
        var printDebugInfo = false
        var dumpPcmFile = false
        var fileDir = ""
        var bitDepth = 2
        var aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC
        var framePerPacket = 0
        var bitsPerSample: Int = DEFAULT_BIT_PER_SAMPLE
        var useCacheQueue = false
        var audioDecoderCallback: IAudioDecoderCallback? = null
        var adtsEnabled = false

        fun adtsEnable(adts: Boolean): Builder {
            adtsEnabled = adts
            return this
        }

        fun sampleRate(samples: Int): Builder {
            sampleRate = samples
            return this
        }

        fun channelCount(channels: Int): Builder {
            channelCount = channels
            return this
        }

        fun bitRate(bitrate: Int): Builder {
            this.bitrate = bitrate
            return this
        }

        fun useCacheQueue(useCacheQueue: Boolean): Builder {
            this.useCacheQueue = useCacheQueue
            return this
        }

        fun audioDecoderCallback(audioDecoderCallback: IAudioDecoderCallback): Builder {
            this.audioDecoderCallback = audioDecoderCallback
            return this
        }

        fun playOnDecoded(play: Boolean): Builder {
            playOnDecoded = play
            return this
        }

        fun printDebugInfo(info: Boolean): Builder {
            this.printDebugInfo = info
            return this
        }

        fun dumpPcmFile(dump: Boolean): Builder {
            dumpPcmFile = dump
            return this
        }

        fun fileDir(path: String): Builder {
            fileDir = path
            return this
        }

        fun bitDepth(depth: Int): Builder {
            bitDepth = depth
            return this
        }

        fun aacProfile(profile: Int): Builder {
            aacProfile = profile
            return this
        }

        fun framePerPacket(framePerPacket: Int): Builder {
            this.framePerPacket = framePerPacket
            return this
        }

        fun bitPerSample(bitPerSample: Int): Builder {
            this.bitsPerSample = bitPerSample
            return this
        }

        abstract fun build(): AbsAudioDecoder
    }

    /**
     * Listed in lifecycle order; the base code itself only compares codecState against
     * STATE_RUNNING.
     */
    enum class State {
        STATE_UNINITIALIZED,
        STATE_CONFIGURED,
        STATE_RUNNING,
        STATE_STOPPING,
        STATE_STOPPED,
        STATE_RELEASED
    }
}

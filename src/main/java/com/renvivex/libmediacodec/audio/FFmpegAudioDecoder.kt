/*
 * Decodes compressed audio frames in a native library and plays the resulting PCM through an
 * AudioTrackPlayer. A frame enters through addAudioFrame, goes either through an
 * FFmpegDecoderProxy cache queue or straight to decode, and is posted to audioHandler, whose
 * message handler copies it into a direct buffer and calls nativeDecode. The native side calls
 * back into onPcmDataReadyInDirectBuffer or onAudioFloatData, which pass the PCM to the player, to
 * onPcmDataAvailable and optionally to a dump file. setup must run before use, because it calls
 * init, which creates the player and the native decoder and registers the shared output buffer.
 */
package com.renvivex.libmediacodec.audio

import android.media.AudioFormat.CHANNEL_OUT_MONO
import android.media.AudioFormat.CHANNEL_OUT_STEREO
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.AudioFormat.ENCODING_PCM_FLOAT
import android.os.Message
import android.util.Log
import androidx.annotation.Keep
import com.renvivex.libmediacodec.AbsAudioDecoder
import com.renvivex.libmediacodec.helper.FFmpegDecoderProxy
import com.renvivex.libmediacodec.helper.IFFmpegDecoderOp
import com.renvivex.libmediacodec.model.AbsPayload
import com.renvivex.libmediacodec.model.AudioUnit
import com.renvivex.libmediacodec.model.AudioUnitDataPool
import com.renvivex.libmediacodec.player.AudioTrackPlayer
import com.renvivex.libmediacodec.utils.FileWriter
import com.renvivex.log.loglib.XLog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FFmpegAudioDecoder(private val mimeType: String) : AbsAudioDecoder(), IFFmpegDecoderOp<AudioUnit> {

    companion object {
        private const val TAG = "FFmpegAudioDecoder"
        private const val NATIVE_TAG = "FFmpegNativeCodec"
        private const val MSG_DATA_RECEIVED = 1
        private const val MSG_START = 2
        private const val SHOULD_RESAMPLE = false

        init {
            // Runs once, when the companion is first initialised, so every external method below
            // resolves against the "native-codec" library.
            System.loadLibrary("native-codec")
        }
    }

    @Keep
    private var nativeDecoder: Long = 0L

    private val PCM_DIRECT_BUFFER_CAPACITY = 16384 // 16 * 1024

    /**
     * Created in init and handed to native code through nativeSetupOutputBuffer;
     * onPcmDataReadyInDirectBuffer reads the PCM back out of it.
     */
    private lateinit var pcmDirectOutputBuffer: ByteBuffer

    private var pcmWriter: FileWriter? = null

    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
    private var encodedDataWriter: FileWriter? = null

    /**
     * The proxy is typed over AbsPayload while this class implements the AudioUnit form, hence the
     * cast; lazy delays construction until first use, after setup has set sampleRate and
     * framePerPacket, and only the useCacheQueue paths touch it.
     */
    @Suppress("UNCHECKED_CAST")
    private val decoderProxy by lazy {
        FFmpegDecoderProxy(
            this as IFFmpegDecoderOp<AbsPayload>, sampleRate, framePerPacket
        )
    }

    private fun init() {
        XLog.debug(TAG, "start init native decoder channelCount: $channelCount, sampleRate: $sampleRate, bitrate: $bitrate, bitDepth: $bitDepth, mimeType: $mimeType adtsEnabled: $adtsEnabled framePerPacket: $framePerPacket useCacheQueue: $useCacheQueue")
        // A bitDepth of 4 selects 32-bit float PCM and any other value 16-bit; for example,
        // bitDepth 2 gives 16 and therefore ENCODING_PCM_16BIT. A channelCount of 2 means stereo,
        // and any other count is played as mono.
        val pcmEncoding = if (bitDepth == 4) 32 else 16

        pcmDirectOutputBuffer = ByteBuffer.allocateDirect(PCM_DIRECT_BUFFER_CAPACITY)

        val audioTrackEncoding = if (pcmEncoding == 32) ENCODING_PCM_FLOAT else ENCODING_PCM_16BIT
        val channelConfig = if (channelCount == 2) CHANNEL_OUT_STEREO else CHANNEL_OUT_MONO
        audioTrackPlayer = AudioTrackPlayer(sampleRate, audioTrackEncoding, channelConfig, framePerPacket = framePerPacket)

        nativeInitialize(channelCount, sampleRate, bitrate, pcmEncoding, mimeType, false, framePerPacket)

        // The lateinit buffer must be allocated before this call, since the same object is later
        // read in onPcmDataReadyInDirectBuffer.
        nativeSetupOutputBuffer(pcmDirectOutputBuffer)

        // Dump file names carry a second-resolution timestamp, and the encoded dump takes its
        // extension from mimeType, with any type other than the two listed getting ".opus".
        if (dumpPcmFile) {
            pcmWriter = FileWriter(fileDir + File.separator + "PCM-" + dateFormat.format(Date()))
            encodedDataWriter = when (mimeType) {
                "audio/mp4a-latm" -> {
                    FileWriter(fileDir + File.separator + "AAC-" + dateFormat.format(Date()) + ".aac")
                }
                "audio/alac" -> {
                    FileWriter(fileDir + File.separator + "AAC-" + dateFormat.format(Date()) + ".alac")
                }
                else -> {
                    FileWriter(fileDir + File.separator + "AAC-" + dateFormat.format(Date()) + ".opus")
                }
            }
        }
    }

    override fun addAudioFrame(audioFrame: ByteArray, timeStamp: Long) {
        addAudioFrame(AudioUnit(audioFrame.size, timeStamp, audioFrame))
    }

    override fun getName(): String {
        return identifier
    }

    /**
     * Each MSG_DATA_RECEIVED carries one AudioUnit posted by decode; MSG_START is posted by start
     * but has no branch here, so it does nothing.
     */
    override fun handlerInternalMessage(msg: android.os.Message) {
        when (msg.what) {
            MSG_DATA_RECEIVED -> {
                val audioUnit = msg.obj as AudioUnit
                if (audioUnit?.data == null || audioUnit.data.isEmpty() || audioUnit.length != audioUnit.data.size) {
                    XLog.error(TAG, "Invalid audio data received: data is null, empty, or size mismatch")
                    return
                }

                // The direct buffer is reused when the frame fits and is otherwise replaced by a
                // larger one that stays for later frames, so its capacity only grows.
                val byteBuffer = if (this.audioBuffer.capacity() >= audioUnit.data.size) {
                    this.audioBuffer.clear()
                    this.audioBuffer
                } else {
                    ByteBuffer.allocateDirect(audioUnit.data.size).also { this.audioBuffer = it }
                }

                byteBuffer.put(audioUnit.data)
                // flip sets the limit to the frame size and the position to 0, so the native side
                // reads exactly this frame from its start.
                byteBuffer.flip()

                nativeDecode(byteBuffer, audioUnit.data.size, audioUnit.timeStamp)
                // The frame bytes were already copied into byteBuffer, so the unit can go back to
                // the pool once nativeDecode returns.
                AudioUnitDataPool.recycle(audioUnit)
            }
        }
    }

    // !!!注意JNI层的函数命名需要和Java的包名和类名一致
    // !!!！！:此处C/C++调用进来的方法不能改名
    @Keep
    fun onAudioFloatData(audioData: FloatArray) {
        // On the float path, the dump holds raw floats, the player gets the floats directly, and
        // listeners get native-order bytes stamped with wall-clock time.
        if (dumpPcmFile) {
            pcmWriter?.write2File(audioData, audioData.size)
        }
        audioTrackPlayer.onPCMFloatDataAvailable(audioData)
        onPcmDataAvailable(floatArrayToByteArray(audioData), System.currentTimeMillis())
    }

    @Keep
    fun onLog(level: Int, message: String) {
        // Maps Android Log levels onto XLog; VERBOSE and any unknown level are logged as debug.
        when (level) {
            Log.DEBUG, Log.VERBOSE -> {
                XLog.debug(NATIVE_TAG, "message: $message")
            }

            Log.INFO -> {
                XLog.info(NATIVE_TAG, "message: $message")
            }

            Log.WARN -> {
                XLog.warn(NATIVE_TAG, "message: $message")
            }

            Log.ERROR -> {
                XLog.error(NATIVE_TAG, "message: $message")
            }

            else -> {
                XLog.debug(NATIVE_TAG, "message: $message")
            }
        }
    }

    // !!!注意JNI层的函数命名需要和Java的包名和类名一致
    // !!!！！:此处C/C++调用进来的方法不能改名
    @Keep
    fun onPcmDataReadyInDirectBuffer(bytesWritten: Int) {
        // Rejects zero, negative or oversized counts; for example, 20000 is dropped because the
        // buffer holds 16384 bytes.
        if (bytesWritten <= 0 || bytesWritten > pcmDirectOutputBuffer.capacity()) {
            XLog.error("FFmpegNativeCodec", "Invalid bytesWritten in onPcmDataReadyInDirectBuffer: $bytesWritten")
            return
        }
        // Setting position and limit explicitly makes get copy exactly bytesWritten bytes from the
        // start, whatever state the buffer was left in.
        pcmDirectOutputBuffer.position(0)
        pcmDirectOutputBuffer.limit(bytesWritten)
        // 创建一个与实际数据大小匹配的byte数组来传递给需要它的组件
        // 避免向其他组件传递可能过大的缓冲区
        val exactSizeArray = ByteArray(bytesWritten)
        pcmDirectOutputBuffer.get(exactSizeArray) // 从DirectByteBuffer复制到实际大小的数组
        if (dumpPcmFile) {
            pcmWriter?.write2File(exactSizeArray, exactSizeArray.size)
        }
        // The player and the listeners receive the same array instance.
        audioTrackPlayer.onPCMDataAvailable(exactSizeArray)
        onPcmDataAvailable(exactSizeArray, System.currentTimeMillis())
    }

    // !!!注意JNI层的函数命名需要和Java的包名和类名一致
    // !!!！！:此处C/C++调用进来的方法不能改名
    @Keep
    fun onStateChanged(state: Int) {
        XLog.debug(TAG, "onState() state: $state")
    }

    /**
     * The flag makes decode drop new frames, but messages already queued are still decoded; flush
     * discards PCM buffered in the player so that resume does not replay stale audio.
     */
    override fun pause() {
        continueReceiveData = false
        audioTrackPlayer.pause()
        audioTrackPlayer.flush()
        nativePause()
    }

    override fun resume() {
        continueReceiveData = true
        audioTrackPlayer.play()
        nativeResume()
    }

    override fun setVolume(volume: Float) {
        audioTrackPlayer.setVolume(volume)
    }

    override fun start() {
        continueReceiveData = true
        setCodecState(State.STATE_RUNNING)
        audioTrackPlayer.play()
        // Posted so the handler sees a start message, although handlerInternalMessage has no
        // branch for it.
        audioHandler.obtainMessage(MSG_START).sendToTarget()
        onDecoderStart()
    }

    override fun stop() {
        // The flag is cleared first so that decode stops posting frames before the queue is
        // emptied and the native decoder is released.
        continueReceiveData = false
        setCodecState(State.STATE_STOPPED)
        // The native decoder is released before the proxy so that no queued frame can reach a
        // freed native instance; frames already posted to the handler are dropped first.
        audioHandler.removeMessages(MSG_DATA_RECEIVED)
        nativeRelease()
        // clear only resets position and limit; the enlarged buffer is kept.
        audioBuffer.clear()
        // Checking the flag avoids building the lazy proxy just to release it.
        if (useCacheQueue) {
            decoderProxy.release()
        }
        pcmWriter?.release()
        encodedDataWriter?.release()
        onDecoderStop()
    }

    override fun addAudioFrame(audioUnit: AudioUnit) {
        if (useCacheQueue) {
            decoderProxy.add(audioUnit)
        } else {
            decode(audioUnit)
        }
    }

    /**
     * Frames are dropped while paused or stopped; the encoded dump is written on the caller's
     * thread, before the unit is handed to the handler.
     */
    override fun decode(payload: AudioUnit) {
        if (!continueReceiveData) return

        encodedDataWriter?.write2File(payload.data, payload.data.size)

        audioHandler.obtainMessage(
            MSG_DATA_RECEIVED,
            payload
        ).sendToTarget()
    }

    /**
     * !!!注意JNI层的函数命名需要和Java的包名和类名一致
     * !!!！！:此处C/C++调用进来的方法不能改名
     */
    private external fun nativeInitialize(channelCount: Int, sampleRate: Int, bitrate: Int, bitDepth: Int, mimeType: String, adtsEnabled: Boolean, framePerPacket: Int)

    // !!!注意JNI层的函数命名需要和Java的包名和类名一致
    // !!!！！:此处C/C++调用进来的方法不能改名
    private external fun nativeDecode(inputBuffer: ByteBuffer, size: Int, timeStamp: Long)

    private external fun nativeRelease()

    private external fun nativePause()

    private external fun nativeResume()

    private external fun nativeSetupOutputBuffer(buffer: ByteBuffer)

    class Builder(
        override val identifier: String,
        override val decoderType: String
    ) : AbsAudioDecoder.Builder(identifier, decoderType) {
        override fun build(): FFmpegAudioDecoder {
            // decoderType becomes the mimeType that init uses for the native decoder and for the
            // dump extension.
            return FFmpegAudioDecoder(decoderType).setup(this)
        }
    }

    private var continueReceiveData = true

    override fun setup(builder: AbsAudioDecoder.Builder): FFmpegAudioDecoder {
        super.setup(builder)
        // framePerPacket must be set before init, which passes it to the player and the native
        // decoder, and before the lazy proxy first reads it.
        framePerPacket = builder.framePerPacket
        init()
        return this
    }

    private var framePerPacket = 0

    /**
     * Arrays that fit use the shared 16384-byte buffer, which holds 4096 floats, and are then
     * copied out. Larger arrays get a fresh buffer, so the returned array is never the shared one.
     * The floats are written in the platform's byte order, as PCM consumers read them.
     */
    private fun floatArrayToByteArray(array: FloatArray): ByteArray {
        // clear resets the position so each call writes from byte 0. With 1024 floats,
        // requiredSize is 4096 and the shared buffer is used; with 5000 floats, 20000 bytes exceed
        // 16384 and a fresh buffer is allocated.
        floatToByteBuffer.clear()
        val requiredSize = array.size * Float.SIZE_BYTES
        if (requiredSize > floatToByteBuffer.capacity()) {
            val byteBuffer = ByteBuffer.allocate(array.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder())
            for (f in array) {
                byteBuffer.putFloat(f)
            }
            return byteBuffer.array()
        }

        for (f in array) {
            floatToByteBuffer.putFloat(f)
        }

        return floatToByteBuffer.array().copyOfRange(0, array.size * Float.SIZE_BYTES)
    }

    private val floatToByteBuffer = ByteBuffer.allocate(16384).order(ByteOrder.nativeOrder())

    /**
     * This is the initial input buffer for nativeDecode; the handler swaps in a larger one when a
     * frame exceeds its capacity.
     */
    private var audioBuffer: ByteBuffer = ByteBuffer.allocateDirect(614400)

}

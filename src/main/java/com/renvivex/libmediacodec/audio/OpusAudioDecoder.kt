/*
 * Decodes Opus packets in Kotlin through the Opus wrapper and plays the PCM on an
 * AudioTrackPlayer. addAudioFrame posts each unit to audioHandler unless the decoder is paused or
 * stopped, and the handler decodes it with the frameSize chosen in setup, then delivers the PCM to
 * listeners, to the player and optionally to a dump file. setup must run before start, because it
 * initialises the codec, frameSize and the player; stop releases both the player and the codec.
 */
package com.renvivex.libmediacodec.audio

import android.media.AudioFormat.CHANNEL_OUT_MONO
import android.media.AudioFormat.CHANNEL_OUT_STEREO
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.AudioFormat.ENCODING_PCM_FLOAT
import android.os.Message
import com.renvivex.libmediacodec.AbsAudioDecoder
import com.renvivex.libmediacodec.model.AudioUnit
import com.renvivex.libmediacodec.model.AudioUnitDataPool
import com.renvivex.libmediacodec.player.AudioTrackPlayer
import com.renvivex.libmediacodec.utils.FileWriter
import com.renvivex.log.loglib.XLog
import com.theeasiestway.opus.Constants
import com.theeasiestway.opus.Opus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OpusAudioDecoder : AbsAudioDecoder() {

    companion object {
        private const val TAG = "OpusAudioDecoder"
        private const val MSG_DATA_RECEIVED = 1
        private const val MSG_START = 2
    }

    /**
     * Set in setup from builder.framePerPacket; a data message handled before setup would fail on
     * this lateinit.
     */
    private lateinit var frameSize: Constants.FrameSize

    private var pcmWriter: FileWriter? = null
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
    private var encodedDataWriter: FileWriter? = null

    private val opusCodec = Opus()

    override fun addAudioFrame(audioFrame: ByteArray, timeStamp: Long) {
        addAudioFrame(AudioUnit(audioFrame.size, timeStamp, audioFrame))
    }

    override fun handlerInternalMessage(msg: Message) {
        when (msg.what) {
            MSG_DATA_RECEIVED -> {
                val audioUnit = msg.obj as AudioUnit
                // Packets that are empty, whose length disagrees with the data, or that are
                // shorter than 16 bytes are skipped; a 12-byte packet, for example, returns here.
                if (audioUnit.data.isEmpty() || audioUnit.data.size != audioUnit.length || audioUnit.length < 16) {
                    return
                }

                // When decode returns null, nothing is delivered, but the unit is still recycled
                // below.
                val pcmData = opusCodec.decode(audioUnit.data, frameSize)
                pcmData?.let {
                    // The listeners get the packet's own timestamp.
                    onPcmDataAvailable(
                        it, audioUnit.timeStamp
                    )
                    audioTrackPlayer.onPCMDataAvailable(it)
                    if (dumpPcmFile) {
                        pcmWriter?.write2File(it, it.size)
                    }
                }
                AudioUnitDataPool.recycle(audioUnit)
            }
        }
    }

    override fun pause() {
        // Only frame intake and the player are paused; the codec keeps its state, and messages
        // already queued are still decoded.
        continueReceiveData = false
        audioTrackPlayer.pause()
        audioTrackPlayer.flush()
    }

    override fun resume() {
        continueReceiveData = true
        audioTrackPlayer.play()
    }

    override fun setVolume(volume: Float) {
        audioTrackPlayer.setVolume(volume)
    }

    override fun setup(builder: AbsAudioDecoder.Builder): AbsAudioDecoder {
        super.setup(builder)

        // The return value is only logged, so setup continues whatever it reports.
        val ret = opusCodec.decoderInit(Constants.SampleRate.fromInt(builder.sampleRate), Constants.Channels.fromInt(builder.channelCount))
        XLog.debug(TAG, "opus decoder init ret: $ret")

        frameSize = Constants.FrameSize.fromValue(builder.framePerPacket)

        // A bitDepth of 4 selects float output and any other value 16-bit; a channelCount of 2
        // means stereo and anything else mono.
        val pcmEncoding = if (bitDepth == 4) 32 else 16
        val audioTrackEncoding = if (pcmEncoding == 32) ENCODING_PCM_FLOAT else ENCODING_PCM_16BIT
        val channelConfig = if (channelCount == 2) CHANNEL_OUT_STEREO else CHANNEL_OUT_MONO
        // Unlike the frame size, the player is built here without framePerPacket.
        audioTrackPlayer = AudioTrackPlayer(sampleRate, audioTrackEncoding, channelConfig)

        if (dumpPcmFile) {
            pcmWriter = FileWriter(fileDir + File.separator + "PCM-" + dateFormat.format(Date()))
            encodedDataWriter = FileWriter(fileDir + File.separator + "OPUS-" + dateFormat.format(Date()) + ".opus")
        }
        return this
    }

    override fun start() {
        continueReceiveData = true
        setCodecState(State.STATE_RUNNING)
        audioTrackPlayer.play()
        audioHandler.obtainMessage(MSG_START).sendToTarget()
        onDecoderStart()
    }

    override fun stop() {
        // The flag is cleared first so addAudioFrame stops posting before the player and the codec
        // are released.
        continueReceiveData = false
        setCodecState(State.STATE_STOPPED)
        audioTrackPlayer.stop()
        audioTrackPlayer.release()
        opusCodec.decoderRelease()
        pcmWriter?.release()
        encodedDataWriter?.release()
        onDecoderStop()
    }

    override fun addAudioFrame(audioUnit: AudioUnit) {
        // Frames are dropped while paused or stopped; the encoded dump is written on the caller's
        // thread before the unit is posted.
        if (!continueReceiveData) return

        encodedDataWriter?.write2File(audioUnit.data, audioUnit.data.size)

        audioHandler.obtainMessage(MSG_DATA_RECEIVED, audioUnit).sendToTarget()
    }

    private var continueReceiveData = true

    class Builder(
        override val identifier: String,
        override val decoderType: String
    ) : AbsAudioDecoder.Builder(identifier, decoderType) {
        override fun build(): AbsAudioDecoder {
            // Builds a decoder and runs setup, which initialises the codec and the player from
            // this builder.
            return OpusAudioDecoder().setup(this)
        }
    }
}

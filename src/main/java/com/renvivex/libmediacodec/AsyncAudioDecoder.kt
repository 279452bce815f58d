/*
 * Decodes compressed audio frames with MediaCodec in asynchronous callback mode and plays the
 * decoded PCM through an AudioTrackPlayer. The type is AAC when the MIME type says so; any other
 * type is set up as Opus. start, stop, pause, resume and addAudioFrame only post messages to
 * audioHandler, so codec lifecycle changes and frame hand-off run one at a time in
 * handlerInternalMessage. Incoming frames and free input-buffer indices meet through two
 * concurrent queues: whichever arrives first waits in its queue until the other side shows up. The
 * flags mIsStart, mIsResume and isRestarting gate both codec callbacks, and a restart rebuilds the
 * codec when the frame cache overflows too often.
 */
package com.renvivex.libmediacodec

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.renvivex.libmediacodec.model.AudioUnit
import com.renvivex.libmediacodec.model.AudioUnitDataPool
import com.renvivex.libmediacodec.player.AudioTrackPlayer
import com.renvivex.libmediacodec.utils.BoardUtils
import com.renvivex.libmediacodec.utils.CodecUtils
import com.renvivex.libmediacodec.utils.FileWriter
import com.renvivex.libmediacodec.utils.LogUtils
import com.renvivex.log.loglib.XLog
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 异步音频解码器
 *
 * 使用Android MediaCodec异步回调模式解码音频
 *
 * @property mDecoderType 解码器类型 (如"audio/mp4a-latm"或"audio/opus")
 */
class AsyncAudioDecoder private constructor(private val mDecoderType: String) : AbsAudioDecoder() {

    /** @property mDataQueue 待处理的音频单元数据队列 */
    private val mDataQueue = ConcurrentLinkedQueue<AudioUnit>()

    /** @property mIndices 可用的输入缓冲区索引队列 */
    private val mIndices = ConcurrentLinkedQueue<Int>()

    /** @property mAudioMediaFormat 音频媒体格式 */
    private var mAudioMediaFormat: MediaFormat? = null

    /** @property mAudioMediaCodec 音频媒体编解码器 */
    private var mAudioMediaCodec: MediaCodec? = null

    /** @property mIsStart 解码器是否开始标志 */
    @Volatile
    private var mIsStart = false

    /** @property mIsResume 解码器是否恢复标志 */
    private var mIsResume = false

    /** @property mIsAudioReceive 是否接收音频数据标志 */
    private var mIsAudioReceive = true

    /** @property mBitDepth 位深度 */
    private var mBitDepth = 2

    /** @property mAdtsEnabled 是否启用ADTS格式 */
    private var mAdtsEnabled = false

    /** @property pcmWriter PCM数据文件写入器 */
    private var pcmWriter: FileWriter? = null

    /** @property originWriter 原始音频数据文件写入器 */
    private var originWriter: FileWriter? = null

    /** @property startTime 统计开始时间 */
    private var startTime = 0L

    /** @property receiveCount 接收数据计数 */
    private var receiveCount = 0

    /** @property printDebugInfo 是否打印调试信息 */
    private var printDebugInfo = false

    /** @property dateFormat 日期格式化器 */
    private val dateFormat = SimpleDateFormat("", Locale.getDefault())

    /** @property aacProfile AAC编码配置文件 */
    private var aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC

    /** @property enableTestRestart 是否启用定时重启测试 */
    private var enableTestRestart = false

    /**
     * 媒体编解码器异步回调处理
     *
     * 处理解码器状态变化、输入/输出缓冲区事件，以及错误事件
     */
    private val mCallback: MediaCodec.Callback = object : MediaCodec.Callback() {

        /** @property decodeCount 解码计数
         * 记录自上次报告以来解码的帧数
         * 当达到调试日志输出间隔时重置
         */
        private var decodeCount = 0

        /** @property decodeStartTime 解码开始时间
         * 记录当前计数周期的开始时间
         */
        private var decodeStartTime = 0L

        /**
         * 输入缓冲区可用回调
         *
         * 当解码器有可用的输入缓冲区时调用，用于填充待解码的音频数据
         *
         * @param codec 媒体编解码器实例
         * @param index 可用的输入缓冲区索引
         */
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            // Input callbacks that arrive while restarting, before start has finished, or while
            // paused return without saving the index; pause stops the codec and resume resets it,
            // so indices from before are not reused.
            if (isRestarting || !mIsStart || !mIsResume) {
                LogUtils.d("Ignoring input buffer callback during restart or pause", TAG)
                return
            }

            // With no frame waiting, the index is parked in mIndices so the next
            // onAudioUnitAvailable can fill it directly; otherwise the oldest cached frame is fed
            // at once.
            if (mDataQueue.isEmpty()) {
                mIndices.add(index)
            } else {
                val audioUnit = mDataQueue.poll()
                audioUnit?.let {
                    doOnInputBufferAvailable(index, it)
                } ?: run {
                    // poll can return null if the queue was emptied between the isEmpty check and
                    // poll, for example by removeDataQueue; the index is then kept rather than
                    // lost.
                    mIndices.add(index)
                    LogUtils.e(TAG, "Can't get payload when onInputBufferAvailable()")
                }
            }
        }

        /**
         * 输出缓冲区可用回调
         *
         * 当解码器有解码完成的音频数据时调用，用于将PCM数据播放出来
         *
         * @param codec 媒体编解码器实例
         * @param index 带有解码数据的输出缓冲区索引
         * @param info 缓冲区信息，包含大小、偏移量和标志
         */
        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            // Unlike the input side, a skipped output buffer is still handed back to the codec;
            // the release can throw once the codec has been stopped, so it has its own catch.
            if (isRestarting || !mIsStart || !mIsResume) {
                LogUtils.d("Ignoring output buffer callback during restart or pause", TAG)
                try {
                    codec.releaseOutputBuffer(index, false)
                } catch (e: Exception) {
                    LogUtils.w("Failed to release output buffer during restart: ${e.message}", TAG)
                }
                return
            }

            // getOutputBuffer and releaseOutputBuffer throw IllegalStateException when the codec
            // is not executing; that case is reported through onDecoderError with
            // ERROR_ILLEGAL_STATE.
            try {
                val buffer = mAudioMediaCodec?.getOutputBuffer(index)
                if (buffer == null) {
                    LogUtils.e("empty outputBuffer with index: $index, just return", TAG)
                    return
                }

                // 将PCM数据写入文件
                if (dumpPcmFile && pcmWriter != null) {
                    // The dump copies the remaining bytes, and mark/reset restore the position so
                    // the following put into pcmBuffer still sees the whole payload.
                    val bytes = ByteArray(buffer.remaining())
                    buffer.mark()
                    buffer.get(bytes)
                    buffer.reset()
                    pcmWriter?.write2File(bytes, bytes.size)
                }

                // 准备播放缓冲区
                val pcmBuffer = ByteBuffer.allocateDirect(info.size)
                // pcmBuffer is sized by info.size; put copies the codec buffer's remaining bytes
                // and flip sets position 0 and the limit to the bytes written, so the codec buffer
                // can be released right after.
                pcmBuffer.put(buffer)
                pcmBuffer.flip()
                // Rendering is false because the codec was configured with no output surface; the
                // data already lives in pcmBuffer.
                mAudioMediaCodec?.releaseOutputBuffer(index, false)

                // 播放PCM数据
                val data = ByteArray(info.size)
                // duplicate() has its own position, so reading into data leaves pcmBuffer at
                // position 0 for the player.
                pcmBuffer.duplicate().get(data)
                audioTrackPlayer.onPCMDataAvailable(pcmBuffer)
                onPcmDataAvailable(data, info.presentationTimeUs)

                if (printDebugInfo) {
                    // Per-second counter: the first frame finds decodeStartTime 0, so it opens a
                    // window without counting; later frames within 1000 ms add to decodeCount. If
                    // 50 frames land in a window, the next frame after it logs 50 and sets the
                    // count to 1, counting itself.
                    if (SystemClock.uptimeMillis() - decodeStartTime < 1000) {
                        decodeCount++
                    } else {
                        if (decodeCount > 0) {
                            XLog.debug(TAG, "decode audio count $decodeCount cache size: ${mDataQueue.size}")
                            decodeCount = 1
                        }
                        decodeStartTime = SystemClock.uptimeMillis()
                    }
                }
            } catch (e: IllegalStateException) {
                LogUtils.e("AudioMediaCodec was not in the Executing state, try again later", TAG)
                onDecoderError(IAudioDecoderCallback.ERROR_ILLEGAL_STATE, e.message ?: "Illegal state exception")
            }
        }

        /**
         * 编解码器错误回调
         *
         * 当MediaCodec实例遇到错误时调用
         *
         * @param codec 发生错误的MediaCodec实例
         * @param e 编解码器异常详情
         */
        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            // Codec errors are only forwarded to onDecoderError with ERROR_MEDIACODEC_EX; no
            // restart is triggered here.
            onDecoderError(IAudioDecoderCallback.ERROR_MEDIACODEC_EX, e.message ?: "MediaCodec exception")
        }

        /**
         * 输出格式变更回调
         *
         * 当编解码器输出格式更改时调用
         *
         * @param codec 发生格式变更的MediaCodec实例
         * @param format 描述新输出格式的MediaFormat对象
         */
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}
    }

    /**
     * 处理输入缓冲区可用的实际实现
     *
     * @param index 可用的输入缓冲区索引
     * @param audioUnit 待解码的音频数据单元
     */
    private fun doOnInputBufferAvailable(index: Int, audioUnit: AudioUnit) {
        try {
            // The state is checked again because onAudioUnitAvailable also calls this with an
            // index taken earlier from mIndices; each early return and each catch gives audioUnit
            // back to AudioUnitDataPool.
            if (!mIsStart || !mIsResume || isRestarting) {
                if (isRestarting) {
                    LogUtils.d("Audio decoder is restarting, drop payload size: ${audioUnit.length}", TAG)
                } else {
                    LogUtils.d("Audio decoder is not ready, drop payload size: ${audioUnit.length}", TAG)
                }
                AudioUnitDataPool.recycle(audioUnit)
                return
            }

            val codec = mAudioMediaCodec
            if (codec == null) {
                LogUtils.w("MediaCodec is null, drop payload size: ${audioUnit.length}", TAG)
                AudioUnitDataPool.recycle(audioUnit)
                return
            }

            val buffer = codec.getInputBuffer(index)
            if (buffer == null) {
                LogUtils.e("empty inputBuffer with index: $index, just return", TAG)
                AudioUnitDataPool.recycle(audioUnit)
                return
            }

            // data, timeStamp and length are read into locals and the bytes copied into the codec
            // buffer before the unit goes back to the pool, so queueInputBuffer uses only the
            // local values.
            val rawData = audioUnit.data
            val pts = audioUnit.timeStamp
            val length = audioUnit.length

            // clear sets position 0 and limit to capacity, so put writes from offset 0, matching
            // the offset passed to queueInputBuffer; a length above capacity throws
            // BufferOverflowException and lands in the generic catch.
            buffer.clear()
            buffer.put(rawData, 0, length)
            AudioUnitDataPool.recycle(audioUnit)

            // Flags 0 queue each frame as ordinary data; no end-of-stream or config flag is set on
            // this path.
            codec.queueInputBuffer(index, 0, length, pts, 0)
        } catch (e: IllegalStateException) {
            LogUtils.e("AudioMediaCodec was not in the Executing state, try again later\n${Log.getStackTraceString(e)}", TAG)
            AudioUnitDataPool.recycle(audioUnit)
        } catch (e: Exception) {
            LogUtils.e("Unexpected error in doOnInputBufferAvailable: ${e.message}", TAG)
            AudioUnitDataPool.recycle(audioUnit)
        }
    }

    /**
     * 初始化音频轨道播放器
     *
     * 根据采样率创建AudioTrackPlayer实例用于PCM音频播放
     */
    private fun initAudioTrack() {
        XLog.debug(TAG, "initAudioTrack sampleRate: $sampleRate, mBitDepth: $mBitDepth")
        // The player is created with 16-bit PCM encoding; mBitDepth appears only in the log line
        // here.
        audioTrackPlayer = AudioTrackPlayer(sampleRate, AudioFormat.ENCODING_PCM_16BIT)
    }

    /**
     * 初始化媒体编解码器
     *
     * 根据解码器类型创建和配置适当的MediaCodec实例
     */
    private fun initMediaCodec() {
        try {
            // sampleRate and channelCount come from the base class, so this must run after setup;
            // the format is built again on each call, including during a restart.
            mAudioMediaFormat = MediaFormat.createAudioFormat(mDecoderType, sampleRate, channelCount)
            // AAC gets the profile plus ADTS and config bytes; every other MIME type goes through
            // the Opus setup.
            if (mDecoderType == MediaFormat.MIMETYPE_AUDIO_AAC) {
                mAudioMediaFormat?.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile)
                initMediaFormatAAC()
            } else {
                initMediaFormatOpus()
            }
            // For AAC with any profile other than ELD, two board checks in BoardUtils pick a codec
            // by name; all other cases create a decoder by MIME type.
            mAudioMediaCodec = when {
                BoardUtils.is8386Board && mDecoderType == MediaFormat.MIMETYPE_AUDIO_AAC && aacProfile != MediaCodecInfo.CodecProfileLevel.AACObjectELD -> MediaCodec.createByCodecName("")
                BoardUtils.is9679Board && mDecoderType == MediaFormat.MIMETYPE_AUDIO_AAC && aacProfile != MediaCodecInfo.CodecProfileLevel.AACObjectELD -> MediaCodec.createByCodecName("c2.mtk.adts.decoder")
                else -> MediaCodec.createDecoderByType(mDecoderType)
            }
            XLog.debug(TAG, "create audio mediaCodec:${mAudioMediaCodec!!.name}")
        } catch (e: Exception) {
            // Failures in building the format also land here, such as the !! in initMediaFormatAAC
            // when sampleRate is missing from sampleRateIndexMap; the fallback then creates a
            // decoder by type, and if that throws too, mAudioMediaCodec keeps its old value.
            LogUtils.e("Init MediaCodec error: ${e.message}", TAG)
            try {
                mAudioMediaCodec = MediaCodec.createDecoderByType(mDecoderType)
                XLog.debug(TAG, "create audio mediaCodec:${mAudioMediaCodec!!.name}")
            } catch (e: Exception) {
                LogUtils.e("Init MediaCodec error: ${e.message}", TAG)
            }
        }
    }

    /**
     * 初始化AAC格式参数
     *
     * 配置AAC解码所需的格式参数，包括ADTS标志和音频规范配置
     */
    private fun initMediaFormatAAC() {
        // 1 tells the decoder that each input frame carries an ADTS header; 0 means raw AAC
        // frames.
        mAudioMediaFormat?.setInteger(MediaFormat.KEY_IS_ADTS, if (mAdtsEnabled) 1 else 0)

        // Outside ELD the two bytes pack a 5-bit object type, a 4-bit sampling-rate index and a
        // 4-bit channel count. With aacProfile 2 (AACObjectLC), a map index of 4 and 2 channels:
        // byte one is (2 shl 3) or (4 shr 1) = 16 or 2 = 0x12, byte two is ((4 and 1) shl 7) or (2
        // shl 3) = 0x10. ELD gets an empty buffer.
        val spec = if (aacProfile == MediaCodecInfo.CodecProfileLevel.AACObjectELD) {
            ByteBuffer.wrap(ByteArray(0))
        } else {
            ByteBuffer.wrap(
                byteArrayOf(
                    ((aacProfile shl 3) or (CodecUtils.sampleRateIndexMap[sampleRate]!! shr 1)).toByte(),
                    (((CodecUtils.sampleRateIndexMap[sampleRate]!! and 1) shl 7) or (channelCount shl 3)).toByte(),
                )
            ).also {
                XLog.debug(TAG, "calculate: ${toHexString(it.array())}")
            }
        }
        mAudioMediaFormat?.setByteBuffer("", spec)

        // A bit depth of 4 asks the decoder for float PCM output; any other value leaves the
        // default encoding.
        if (mBitDepth == 4) {
            mAudioMediaFormat?.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT)
        }

        XLog.debug(TAG, "initMediaFormatAAC: $mAudioMediaFormat")
    }

    /**
     * 初始化Opus格式参数
     *
     * 设置Opus解码所需的编解码器配置数据
     */
    private fun initMediaFormatOpus() {
        val opusHead = ByteBuffer.wrap(ByteArray(0))
        val opusSkip = ByteBuffer.wrap(ByteArray(0))
        val opusPreRoll = ByteBuffer.wrap(ByteArray(0))
        mAudioMediaFormat?.setByteBuffer("", opusHead)
        mAudioMediaFormat?.setByteBuffer("", opusSkip)
        mAudioMediaFormat?.setByteBuffer("", opusPreRoll)
    }

    /**
     * 处理音频数据单元可用事件
     *
     * @param audioUnit 新的待解码音频数据单元
     */
    private fun onAudioUnitAvailable(audioUnit: AudioUnit) {
        // Frames posted before pause() cleared mIsAudioReceive are still in the message queue and
        // are dropped here.
        if (!mIsAudioReceive) {
            return
        }

        // originWriter exists only when dumping was on at start and the type was AAC or Opus;
        // otherwise the safe call writes nothing.
        if (dumpPcmFile) {
            originWriter?.write2File(audioUnit.data, audioUnit.length)
        }

        // Same one-second counter as on the decode side, for received frames.
        if (printDebugInfo) {
            if (SystemClock.uptimeMillis() - startTime < 1000) {
                receiveCount++
            } else {
                if (receiveCount > 0) {
                    XLog.debug(TAG, "receive audio count $receiveCount cache size: ${mDataQueue.size}")
                    receiveCount = 1
                }
                startTime = SystemClock.uptimeMillis()
            }
        }

        // When more than 20 frames wait because no input buffer is free, all cached frames are
        // recycled and the event counts toward a restart; with 21 cached, the next arrival clears
        // them and then queues itself.
        if (mDataQueue.size > 20) {
            XLog.debug(TAG, "cache bigger than 20, clear it")
            removeDataQueue(true)
        }

        // A parked index is used at once; without one the frame waits in mDataQueue for the next
        // input callback.
        if (mIndices.isEmpty()) {
            mDataQueue.add(audioUnit)
        } else {
            val index = mIndices.poll()
            // poll returns null only if mIndices emptied between the check and the poll; the frame
            // is then cached instead of dropped.
            if (index != null) {
                doOnInputBufferAvailable(index, audioUnit)
            } else {
                mDataQueue.add(audioUnit)
                LogUtils.e(TAG, "Can't get index: $index when addAudioFrame()")
            }
        }
    }

    /**
     * 暂停媒体编解码器
     */
    private fun pauseMediacodec() {
        LogUtils.d("pauseMediacodec", TAG)

        // mIsResume guards against a double pause and is cleared before the codec stops, so
        // callbacks arriving during the stop are ignored.
        if (!mIsResume) {
            LogUtils.e("Already pause, just return", TAG)
            return
        }
        mIsResume = false

        try {
            audioTrackPlayer.pause()
            audioTrackPlayer.flush()
            // stop returns the codec to the Uninitialized state, which is why resumeMediacodec
            // must reset, configure and start it again.
            mAudioMediaCodec?.stop()
            // Indices from before the stop are no longer valid; cached frames are recycled through
            // removeDataQueue(), which does not count toward a restart.
            mIndices.clear()
            removeDataQueue()
        } catch (e: IllegalStateException) {
            LogUtils.e("Error when pause AudioTrack!")
        }
    }

    /**
     * 恢复媒体编解码器
     */
    private fun resumeMediacodec() {
        LogUtils.d("resumeMediacodec", TAG)

        if (mIsResume) {
            LogUtils.e("Already resume, just return", TAG)
            return
        }

        if (mAudioMediaCodec == null) {
            LogUtils.e("AudioMediaCodec null, can't resume", TAG)
            return
        }

        try {
            // reset brings the codec to Uninitialized from any state, so configure works both
            // after a pause and on a codec freshly made during a restart.
            mAudioMediaCodec!!.reset()
            XLog.debug(TAG, "MediaCodec reset completed")

            // In async mode the callback has to be set before configure.
            mAudioMediaCodec!!.setCallback(mCallback)
            mAudioMediaCodec!!.configure(mAudioMediaFormat, null, null, 0)
            mAudioMediaCodec!!.start()
            playAudioTrack()
            // mIsResume turns true only after start and play succeed; on failure the catch keeps
            // it false so both callbacks stay gated.
            mIsResume = true
            // Reopens frame intake that pause() closed on the caller's thread.
            mIsAudioReceive = true

            XLog.debug(TAG, "resumeMediacodec succeeded")
        } catch (e: Exception) {
            LogUtils.e("Error when resumeMediacodec: ${e.message}", TAG)
            mIsResume = false
        }
    }

    /**
     * clearBufferCount and lastClearBufferTime track cache overflows inside a five-second window;
     * see removeDataQueue(Boolean).
     */
    private var clearBufferCount = 0
    private var lastClearBufferTime = 0L
    /**
     * Volatile because codec callbacks read it while restartDecoder and stopMediacodec change it.
     */
    @Volatile
    private var isRestarting = false

    /**
     * 从队列中移除全部AudioUnits，默认不清除解码器缓存
     */
    private fun removeDataQueue() {
        // Passing false means flushes from pause, stop and restart never count toward the restart
        // threshold.
        removeDataQueue(false)
    }

    /**
     * 启动媒体编解码器
     *
     * 初始化解码器（如果尚未初始化），设置回调并启动处理流程。
     * 如果启用了测试重启模式，将安排定时重启任务。
     */
    private fun startMediacodec() {
        LogUtils.d("startMediacodec", TAG)

        if (mIsStart) {
            LogUtils.e("Already start, just return", TAG)
            return
        }
        // The codec is created lazily; stopMediacodec sets it to null, so a later start builds a
        // new one.
        if (mAudioMediaCodec == null) {
            initMediaCodec()
        }
        try {
            mAudioMediaCodec?.setCallback(mCallback)
            mAudioMediaCodec?.configure(mAudioMediaFormat, null, null, 0)
            mAudioMediaCodec?.start()
            XLog.debug(TAG, "audioMediaCodec started")
            playAudioTrack()
            // Until mIsStart and mIsResume are set, callbacks from the just-started codec return
            // early.
            mIsStart = true
            mIsResume = true
            codecState = AbsAudioDecoder.State.STATE_RUNNING
            
            onDecoderStart()
            
            // The first test restart is scheduled here; the MSG_TEST_RESTART handler reposts it
            // every TEST_RESTART_INTERVAL (20000 ms) while enabled and started.
            if (enableTestRestart) {
                XLog.warn(TAG, "Test restart timer started, restart every ${TEST_RESTART_INTERVAL / 1000} seconds")
                audioHandler.sendEmptyMessageDelayed(MSG_TEST_RESTART, TEST_RESTART_INTERVAL)
            }
            
            // Dump files open only after a successful start: one PCM file and, for AAC or Opus, a
            // file of the raw input frames, both under fileDir.
            if (dumpPcmFile) {
                pcmWriter = FileWriter("$fileDir${File.separator}PCM-${dateFormat.format(Date())}.pcm")
                if (mDecoderType == MediaFormat.MIMETYPE_AUDIO_AAC) {
                    originWriter = FileWriter("$fileDir${File.separator}${dateFormat.format(Date())}")
                } else if (mDecoderType == MediaFormat.MIMETYPE_AUDIO_OPUS) {
                    originWriter = FileWriter("$fileDir${File.separator}OPUS-${dateFormat.format(Date())}.opus")
                }
            }
        } catch (e: Exception) {
            // If configure or start throws, mIsStart stays false and the failure is reported as
            // ERROR_CONFIG_FAILED.
            LogUtils.e("Error when startMediacodec\n${Log.getStackTraceString(e)}", TAG)
            onDecoderError(IAudioDecoderCallback.ERROR_CONFIG_FAILED, e.message ?: "Failed to start mediacodec")
        }
    }

    /**
     * 停止媒体编解码器
     *
     * 释放所有资源，包括AudioTrack和MediaCodec
     * 清空数据队列和其他缓冲区
     */
    private fun stopMediacodec() {
        LogUtils.d("stopMediacodec", TAG)

        // A start that failed after creating the codec leaves mIsStart false; its codec, track
        // and thread are still released here.
        if (!mIsStart && mAudioMediaCodec == null) {
            LogUtils.e("Already stop, just return", TAG)
            return
        }
        // removeCallbacksAndMessages(null) also drops the delayed re-initialization posted by
        // restartDecoder and every other message still queued on audioHandler.
        if (isRestarting) {
            XLog.warn(TAG, "Restart in progress when stop requested, cancelling restart")
            isRestarting = false
            audioHandler.removeCallbacksAndMessages(null)
        }
        audioHandler.removeMessages(MSG_TEST_RESTART)
        mIsStart = false
        mIsResume = false
        codecState = AbsAudioDecoder.State.STATE_STOPPED
        
        // After the thread quits, addAudioFrame returns early because isAlive is false.
        if (audioDecoderThread.isAlive) {
            audioDecoderThread.quit()
        }
        if (audioTrackPlayer.isAlive) {
            audioTrackPlayer.stop()
            audioTrackPlayer.release()
        }
        // stop throws IllegalStateException when the codec is not executing; release still runs
        // after the catch.
        try {
            mAudioMediaCodec?.stop()
        } catch (e: IllegalStateException) {
            LogUtils.e("Error when stop AudioTrack!")
        }
        mAudioMediaCodec?.release()
        // Clearing the reference makes startMediacodec call initMediaCodec again.
        mAudioMediaCodec = null
        pcmWriter?.release()
        originWriter?.release()
        removeDataQueue()
        mIndices.clear()
        
        onDecoderStop()
        // The overflow counter restarts from zero for the next session.
        clearBufferCount = 0
        lastClearBufferTime = 0L
    }

    /**
     * 播放音频轨道
     */
    private fun playAudioTrack() {
        try {
            // Play failures are only logged; start and resume carry on.
            audioTrackPlayer.play()
        } catch (e: IllegalStateException) {
            LogUtils.e("Error when play AudioTrack!")
        }
    }

    override fun addAudioFrame(data: ByteArray, timeStamp: Long) {
        // While paused, frames are dropped before a pooled unit is taken; otherwise the bytes are
        // wrapped in a unit sized to data.size.
        if (!mIsAudioReceive) {
            return
        }
        addAudioFrame(AudioUnitDataPool.obtainAudioUnit(data.size, timeStamp, data))
    }

    /**
     * 将音频单元投递到解码线程处理
     */
    override fun addAudioFrame(audioUnit: AudioUnit) {
        // With the decoder thread gone, the unit is not posted.
        if (!audioDecoderThread.isAlive) {
            LogUtils.w("Inner thread dead, return.")
            return
        }
        audioHandler.obtainMessage(MSG_FRAME_AVAILABLE, audioUnit).sendToTarget()
    }

    /**
     * 设置定时重启测试模式，默认false
     */
    fun setTestRestartMode(enableTestRestart: Boolean) {
        this.enableTestRestart = enableTestRestart
        // Enabling while started schedules the first restart here; enabling before start leaves
        // scheduling to startMediacodec.
        if (enableTestRestart) {
            XLog.warn(TAG, "Test restart mode enabled, restart every ${TEST_RESTART_INTERVAL / 1000} seconds")
            if (mIsStart) {
                audioHandler.sendEmptyMessageDelayed(MSG_TEST_RESTART, TEST_RESTART_INTERVAL)
            }
        } else {
            XLog.debug(TAG, "Test restart mode disabled")
            audioHandler.removeMessages(MSG_TEST_RESTART)
        }
    }

    /**
     * Runs on audioHandler's thread, so start, pause, resume, stop, frame hand-off and test
     * restarts never overlap each other.
     */
    override fun handlerInternalMessage(msg: Message) {
        when (msg.what) {
            MSG_START_MEDIACODEC -> startMediacodec()
            MSG_RESUME_MEDIACODEC -> resumeMediacodec()
            MSG_PAUSE_MEDIACODEC -> pauseMediacodec()
            MSG_STOP_MEDIACODEC -> stopMediacodec()
            MSG_FRAME_AVAILABLE -> onAudioUnitAvailable(msg.obj as AudioUnit)
            MSG_TEST_RESTART -> {
                XLog.warn(TAG, "Scheduled test restart triggered")
                restartDecoder()
                // The next test restart is queued only while the mode is on and the decoder
                // started; stopMediacodec also removes it.
                if (enableTestRestart && mIsStart) {
                    audioHandler.sendEmptyMessageDelayed(MSG_TEST_RESTART, TEST_RESTART_INTERVAL)
                }
            }
            else -> LogUtils.e("Can't handle unknown msg: $msg", TAG)
        }
    }

    override fun pause() {
        // Cleared at once on the caller's thread so new frames stop being posted before the pause
        // message is handled.
        mIsAudioReceive = false
        audioHandler.sendEmptyMessage(MSG_PAUSE_MEDIACODEC)
    }

    override fun resume() {
        audioHandler.sendEmptyMessage(MSG_RESUME_MEDIACODEC)
    }

    override fun setVolume(vol: Float) {
        audioTrackPlayer.setVolume(vol)
    }

    override fun start() {
        // After pause(), mIsAudioReceive is false and start acts as resume instead of a full
        // start.
        if (!mIsAudioReceive) {
            resume()
        } else {
            audioHandler.sendEmptyMessage(MSG_START_MEDIACODEC)
        }
    }

    override fun stop() {
        audioHandler.sendEmptyMessage(MSG_STOP_MEDIACODEC)
    }

    /**
     * 从队列中移除全部AudioUnits
     *
     * @param clearBuffer 是否清除解码器缓冲区
     */
    private fun removeDataQueue(clearBuffer: Boolean) {
        // The lambda recycles each element and returns true, so every frame present during the
        // sweep is removed and given back to the pool.
        mDataQueue.removeAll {
            AudioUnitDataPool.recycle(it)
            return@removeAll true
        }
        // Overflows count only while running normally, not during a restart or while paused or
        // stopped.
        if (clearBuffer && !isRestarting && mIsStart && mIsResume) {
            synchronized(this@AsyncAudioDecoder) {
                // Overflows more than five seconds apart start a new count of 1; at 0, 1, 2, 3 and
                // 4 s the count reaches 5, equals MAX_CLEAR_BUFFER_COUNT, resets to 0 and triggers
                // a restart.
                val now = SystemClock.uptimeMillis()
                if (now - lastClearBufferTime > 5 * 1000L) {
                    clearBufferCount = 1
                } else {
                    clearBufferCount++
                }
                lastClearBufferTime = now
                if (clearBufferCount >= MAX_CLEAR_BUFFER_COUNT) {
                    XLog.warn(TAG, "Buffer clear count reached threshold ($MAX_CLEAR_BUFFER_COUNT), preparing to restart decoder")
                    clearBufferCount = 0
                    restartDecoder()
                }
            }
        }
    }

    /**
     * 执行解码器重启，流程如下：
     * 1. 暂停当前解码器实例
     * 2. 释放MediaCodec资源
     * 3. 延迟200ms
     * 4. 重新初始化MediaCodec
     * 5. 重置所有队列和状态
     * 6. 启动新的解码器实例
     * 防止重复重启
     */
    private fun restartDecoder() {
        // The flag is set synchronously, before any posted work runs, so both callbacks stop
        // handling buffers right away and further requests are ignored.
        if (isRestarting) {
            XLog.warn(TAG, "Decoder is already restarting, ignoring duplicate restart request")
            return
        }
        isRestarting = true
        
        XLog.warn(TAG, "Starting audio decoder restart")
        // Posted to audioHandler, so the restart runs after messages already queued.
        audioHandler.post {
            try {
                XLog.debug(TAG, "Step 1: Pausing current decoder")
                // pause clears mIsResume, stops the player and codec, and drops cached frames and
                // indices; if already paused it returns early and the release below still runs.
                pauseMediacodec()
                
                try {
                    XLog.debug(TAG, "Step 2: Releasing MediaCodec resources")
                    mAudioMediaCodec?.let { codec ->
                        codec.stop()
                        codec.release()
                    }
                    mAudioMediaCodec = null
                    XLog.debug(TAG, "MediaCodec resources released")
                } catch (e: Exception) {
                    XLog.warn(TAG, "Exception occurred while releasing MediaCodec: ${e.message}")
                }
                
                XLog.debug(TAG, "Step 3: Delaying 200ms before re-initialization")
                // During these 200 ms isRestarting stays true, so callbacks are ignored; a stop in
                // this window removes this runnable and clears the flag.
                audioHandler.postDelayed({
                    try {
                        XLog.debug(TAG, "Step 4: Re-initializing MediaCodec")
                        initMediaCodec()
                        
                        if (mAudioMediaCodec != null) {
                            XLog.debug(TAG, "Step 5: Restarting decoder")
                            mIndices.clear()
                            removeDataQueue()
                            XLog.debug(TAG, "Cleared old indices and data queue")
                            
                            // mIsResume is false after the pause, so resume resets, configures and
                            // starts the new codec and reopens frame intake.
                            resumeMediacodec()
                            XLog.warn(TAG, "Audio decoder restart completed successfully")
                        } else {
                            XLog.error(TAG, "Restart failed: MediaCodec initialization failed")
                        }
                    } catch (e: Exception) {
                        XLog.error(TAG, "Audio decoder restart failed: ${e.message}")
                    } finally {
                        // The flag clears whether or not the codec came back; if init failed, the
                        // decoder remains paused with mIsResume false.
                        isRestarting = false
                        XLog.debug(TAG, "Restart status flag reset")
                    }
                }, 200)
                
            } catch (e: Exception) {
                // Reached only if posting or the pause step threw, so the flag would otherwise
                // stay set.
                isRestarting = false
                XLog.error(TAG, "Audio decoder restart failed: ${e.message}")
            }
        }
    }

    /**
     * 设置异步音频解码器，包括ADTS标志、位深度、PCM转存和AAC配置文件
     *
     * @param builder 包含解码器配置的构建器实例
     * @return 配置完成的解码器实例
     */
    override fun setup(builder: AbsAudioDecoder.Builder): AsyncAudioDecoder {
        // super.setup runs before initAudioTrack, which reads sampleRate from the base class.
        super.setup(builder)
        // The cast throws ClassCastException for any other Builder type; build() always passes
        // this Builder.
        builder as AsyncAudioDecoder.Builder
        mAdtsEnabled = builder.adtsEnabled
        mBitDepth = builder.bitDepth
        printDebugInfo = builder.printDebugInfo
        dumpPcmFile = builder.dumpPcmFile
        aacProfile = builder.aacProfile
        initAudioTrack()
        Log.d(TAG, "setup mAdtsEnabled: $mAdtsEnabled, mBitDepth: $mBitDepth, dumpPcmFile: $dumpPcmFile printDebugInfo: $printDebugInfo")
        return this
    }

    private fun toHexString(data: ByteArray): String {
        val sb = StringBuilder()
        for (byte in data) {
            sb.append(String.format("", byte))
        }
        return sb.toString()
    }

    /**
     * 异步音频解码构建器类
     *
     * 用于创建AsyncAudioDecoder实例的构建器
     * 继承自AbsAudioDecoder.Builder
     *
     * @param identifier 解码器标识符
     * @param decoderType 解码器类型
     */
    class Builder(
        override val identifier: String = "audioDecoder-${SystemClock.elapsedRealtime()}",
        override val decoderType: String
    ) : AbsAudioDecoder.Builder(identifier, decoderType) {

        /**
         * 构建AsyncAudioDecoder实例
         *
         * 创建一个新的AsyncAudioDecoder实例，并使用当前Builder的设置进行初始化
         *
         * @return 配置完成的AsyncAudioDecoder实例
         */
        override fun build(): AsyncAudioDecoder {
            // The constructor is private, so every instance is configured through setup before
            // use.
            return AsyncAudioDecoder(decoderType).setup(this)
        }
    }

    /**
     * Message codes are dispatched in handlerInternalMessage; MAX_CLEAR_BUFFER_COUNT and
     * TEST_RESTART_INTERVAL drive the two restart paths.
     */
    companion object {
        /** TAG 日志标签 */
        private const val TAG = "AudioDecoder"
        
        /** MSG_START_MEDIACODEC 启动解码器消息类型 */
        private const val MSG_START_MEDIACODEC = 1
        
        /** MSG_RESUME_MEDIACODEC 恢复解码器消息类型 */
        private const val MSG_RESUME_MEDIACODEC = 2
        
        /** MSG_PAUSE_MEDIACODEC 暂停解码器消息类型 */
        private const val MSG_PAUSE_MEDIACODEC = 3
        
        /** MSG_STOP_MEDIACODEC 停止解码器消息类型 */
        private const val MSG_STOP_MEDIACODEC = 4
        
        /** MSG_FRAME_AVAILABLE 音频帧可用消息类型 */
        private const val MSG_FRAME_AVAILABLE = 5
        
        /** MSG_TEST_RESTART 测试重启消息类型 */
        private const val MSG_TEST_RESTART = 6
        
        /** MAX_CLEAR_BUFFER_COUNT 最大允许清空解码器缓冲区次数阈值 */
        private const val MAX_CLEAR_BUFFER_COUNT = 5
        
        /** TEST_RESTART_INTERVAL 测试重启间隔（毫秒） */
        private const val TEST_RESTART_INTERVAL = 20000L // 20秒
        
        /** ALLOW_DELAY 允许延迟时间 */
        private const val ALLOW_DELAY = 200
    }
}

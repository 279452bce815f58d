/*
 * Turns queued compressed frames into pictures on a surface, using one MediaCodec at a time and
 * driving everything from a private handler thread. Public calls either set a flag directly or
 * post a task to that thread. The codec's callbacks arrive on the same thread, so pendingFrames
 * and freeInputBuffers are only touched there, and feed() pairs a waiting frame with an offered
 * input buffer whenever either side grows. setState walks each codec through CONFIGURING,
 * CONFIGURED and RUNNING. releaseCodec followed by createCodec replaces the codec after an error
 * the scheduler accepts, or when a surface cannot be switched. The optional shared scheduler is
 * consulted on start mode, config size and errors.
 */
package com.renvivex.libmediacodec

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

import com.renvivex.libmediacodec.analyze.IDecoderObserver
import com.renvivex.libmediacodec.model.VideoFrame
import com.renvivex.libmediacodec.utils.LogUtils

import scheduler.DecoderScheduler

/**
 * An H.264 decoder on MediaCodec in asynchronous mode. All codec work runs on the decoder's own
 * thread: frames wait in a queue until the codec offers an input buffer, and each output buffer
 * is rendered to the display surface (when one is set) as soon as it is ready.
 */
open class AsyncVideoDecoder(val decoderName: String) : AbsVideoDecoder() {

    companion object {
        private const val TAG = "AsyncVideoDecoder"
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC

        /**
         * Frames waiting for the codec at most; past it the oldest is dropped.
         */
        private const val MAX_PENDING_FRAMES = 60

        /**
         * The app's scheduler, shared by every decoder of the process.
         */
        @Volatile
        var sDecoderScheduler: DecoderScheduler? = null
    }

    /**
     * build() always passes the event listener on, even when it is null, but replaces the base
     * class's decoder observer only when one was given.
     */
    class Builder(private val name: String) {
        private var eventListener: DecoderEventListener? = null
        private var observer: IDecoderObserver? = null

        fun setEventListener(listener: DecoderEventListener?) = apply { eventListener = listener }

        fun setDecoderObserver(observer: IDecoderObserver?) = apply { this.observer = observer }

        fun build(): AsyncVideoDecoder {
            val decoder = AsyncVideoDecoder(name)
            decoder.setEventListener(eventListener)
            observer?.let { decoder.decoderObserver = it }
            return decoder
        }
    }

    /**
     * Each decoder gets its own looper thread, started at construction and ended only by
     * release(). Every posted task and codec callback runs on it, which is why the two ArrayDeques
     * need no locking.
     */
    private val thread = HandlerThread("$decoderName-decoder").apply { start() }
    private val handler = Handler(thread.looper)

    private var codec: MediaCodec? = null
    /**
     * Written on the decoder thread and read by getSurface() from any thread.
     */
    @Volatile
    private var displaySurface: Surface? = null
    /**
     * Input size for the next codec created; it stays 1920x1080 until setConfigSize accepts
     * another, and a running codec keeps its old size.
     */
    private var configWidth = 1920
    private var configHeight = 1080
    private var softDecoder = false
    @Volatile
    private var renderPaused = false
    /**
     * Both flags are reset for each new codec, so the first-frame timestamp and onFirstFrameCome
     * fire once per codec instance.
     */
    private var firstFrameQueued = false
    private var firstFrameDecoded = false
    private val pendingFrames = ArrayDeque<VideoFrame>()
    /**
     * Input buffer indices the codec has offered but that are still empty. They are cleared in
     * releaseCodec because an index belongs to one codec instance.
     */
    private val freeInputBuffers = ArrayDeque<Int>()

    private val callback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(mc: MediaCodec, index: Int) {
            // Callbacks from a codec that was already replaced or released are ignored, so a stale
            // instance cannot touch the queues of the current one.
            if (mc !== codec) return
            freeInputBuffers.addLast(index)
            feed()
        }

        override fun onOutputBufferAvailable(mc: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            if (mc !== codec) return
            // Releasing with render false still returns the buffer to the codec but shows nothing.
            // For example, with a surface set but rendering paused, the frame is counted as
            // decoded and not as rendered.
            val render = displaySurface != null && !renderPaused
            mc.releaseOutputBuffer(index, render)
            decoderObserver.onFrameDecoded()
            if (render) {
                decoderObserver.onFrameRendered()
            }
            if (!firstFrameDecoded) {
                firstFrameDecoded = true
                mEventListener?.onFirstFrameCome()
            }
        }

        override fun onError(mc: MediaCodec, e: MediaCodec.CodecException) {
            if (mc !== codec) return
            LogUtils.e("$decoderName codec error ${e.errorCode}: ${e.message}", TAG)
            mEventListener?.onError(e)
            // The scheduler decides whether a failing codec is replaced by a fresh one.
            if (sDecoderScheduler?.onDecodeError(e.errorCode, decoderName) == true) {
                // The old codec is released first so that codec is null again, and softDecoder is
                // reused so the replacement keeps the same hardware or software choice.
                releaseCodec()
                createCodec(softDecoder)
            }
        }

        override fun onOutputFormatChanged(mc: MediaCodec, format: MediaFormat) {
            if (mc !== codec) return
            onFormatChanged(format)
        }
    }

    override fun start() {
        // With no scheduler the hardware path is taken; otherwise the scheduler's checkSource
        // answer becomes the soft flag.
        start(sDecoderScheduler?.checkSource(0, decoderName) ?: false)
    }

    override fun start(soft: Boolean) {
        // The null check on the decoder thread makes repeated start calls harmless. soft is only a
        // request: without a software decoder, createCodec falls back to the default one.
        handler.post { if (codec == null) createCodec(soft) }
    }

    override fun isUseSoftDecoder(): Boolean = softDecoder

    override fun stop() {
        // Pending frames go with the codec, but the thread stays alive so start() can run again.
        handler.post {
            releaseCodec()
            pendingFrames.clear()
            setState(State.STATE_UNINITIALIZED)
        }
    }

    override fun release() {
        // Checked on the caller's thread; mState becomes RELEASED only once the posted task has
        // run.
        if (mState == State.STATE_RELEASED) return
        handler.post {
            releaseCodec()
            pendingFrames.clear()
            setState(State.STATE_RELEASED)
            // quitSafely lets tasks already due run first; later posts are not delivered, and
            // createCodec refuses to run once the state is RELEASED.
            thread.quitSafely()
        }
    }

    override fun pauseRender() {
        // Decoding goes on while paused, only the output is not drawn; the change applies to the
        // next output buffer.
        renderPaused = true
    }

    override fun resumeRender() {
        renderPaused = false
    }

    override fun addVideoFrame(videoFrame: VideoFrame) {
        // Counted on the caller's thread before any drop, so queued counts include frames that are
        // discarded later.
        decoderObserver.onFrameQueued(videoFrame.data.size)
        handler.post {
            // Keeps the newest frames: with 60 frames already waiting, a 61st evicts the oldest
            // before it is appended.
            if (pendingFrames.size >= MAX_PENDING_FRAMES) {
                pendingFrames.removeFirst()
                LogUtils.w("$decoderName decoder behind, dropped a frame", TAG)
            }
            pendingFrames.addLast(videoFrame)
            feed()
        }
    }

    override fun setDisplaySurface(surface: Surface?) {
        handler.post {
            displaySurface = surface
            val mc = codec
            // With no codec yet, the surface is only stored, and createCodec passes it to
            // configure. A null surface is stored but does not change the running codec's output.
            if (mc != null && surface != null) {
                try {
                    mc.setOutputSurface(surface)
                } catch (e: Exception) {
                    // A codec that cannot switch its surface is configured anew on the new one.
                    releaseCodec()
                    createCodec(softDecoder)
                }
            }
        }
    }

    override fun setDisplaySurface(surfaceTexture: SurfaceTexture?) {
        // Each call wraps the texture in a new Surface.
        setDisplaySurface(surfaceTexture?.let { Surface(it) })
    }

    override fun getSurface(): Surface? = displaySurface

    override fun setConfigSize(width: Int, height: Int) {
        // Only an explicit false from the scheduler refuses the size; with no scheduler, the size
        // is taken.
        if (sDecoderScheduler?.checkSurfaceSize(width, height, decoderName) == false) {
            LogUtils.w("$decoderName size ${width}x$height refused by the scheduler", TAG)
            return
        }
        configWidth = width
        configHeight = height
    }

    override fun cleanVideoCache() {
        handler.post { pendingFrames.clear() }
    }

    /**
     * Runs on the decoder thread in every use here, and reports each state to both the event
     * listener and the observer.
     */
    private fun setState(state: Int) {
        mState = state
        mEventListener?.onDecoderStateChanged(state)
        decoderObserver.onDecoderStateChanged(decoderName, state)
    }

    private fun createCodec(soft: Boolean) {
        // Refuses to build a codec once released, for example from an error callback that was
        // queued before release.
        if (mState == State.STATE_RELEASED) return
        setState(State.STATE_CONFIGURING)
        try {
            val softCodec = if (soft) createSoftwareCodec() else null
            val mc = softCodec ?: MediaCodec.createDecoderByType(MIME)
            // Records what was actually made. Asking for software below API Q, or when no
            // software-only AVC decoder exists, yields a hardware codec and false.
            softDecoder = softCodec != null
            // The callback must be set before configure for asynchronous mode, and passing handler
            // delivers every callback on the decoder thread.
            mc.setCallback(callback, handler)
            mc.configure(MediaFormat.createVideoFormat(MIME, configWidth, configHeight), displaySurface, null, 0)
            setState(State.STATE_CONFIGURED)
            // Assigned before start, since every callback compares its codec against this field.
            codec = mc
            firstFrameQueued = false
            firstFrameDecoded = false
            mc.start()
            setState(State.STATE_RUNNING)
            sDecoderScheduler?.onDecoderTypeChanged(0, !softDecoder)
            LogUtils.i("$decoderName started ${mc.name} ${configWidth}x$configHeight", TAG)
        } catch (e: Exception) {
            LogUtils.e("$decoderName could not start a codec: $e", TAG)
            releaseCodec()
            // Falling back to UNINITIALIZED lets a later start() try again.
            setState(State.STATE_UNINITIALIZED)
            mEventListener?.onError(e)
        }
    }

    private fun createSoftwareCodec(): MediaCodec? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        // Takes the first software-only AVC decoder in list order; isSoftwareOnly exists only from
        // API Q, hence the guard above.
        val info: MediaCodecInfo = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull {
            !it.isEncoder && it.isSoftwareOnly && it.supportedTypes.contains(MIME)
        } ?: return null
        return MediaCodec.createByCodecName(info.name)
    }

    private fun releaseCodec() {
        val mc = codec ?: return
        // Clearing the field first makes any callback still queued from mc fail the identity
        // check. A failing stop is only logged so release still runs.
        codec = null
        freeInputBuffers.clear()
        try {
            mc.stop()
        } catch (e: Exception) {
            LogUtils.w("$decoderName stop: $e", TAG)
        }
        mc.release()
    }

    /**
     * Hands waiting frames to the codec while it has free input buffers. A frame larger than the
     * buffer is dropped.
     */
    private fun feed() {
        val mc = codec ?: return
        while (freeInputBuffers.isNotEmpty() && pendingFrames.isNotEmpty()) {
            // The index is peeked, not removed, so a frame that is too large leaves the same
            // buffer free for the next frame.
            val index = freeInputBuffers.first()
            val frame = pendingFrames.removeFirst()
            // A null buffer discards the frame already taken, and the loop retries the same index
            // with the next frame.
            val buffer = mc.getInputBuffer(index) ?: continue
            if (frame.data.size > buffer.capacity()) {
                LogUtils.w("$decoderName frame of ${frame.data.size} bytes exceeds the input buffer, dropped", TAG)
                continue
            }
            freeInputBuffers.removeFirst()
            buffer.clear()
            buffer.put(frame.data)
            // Only the key-frame and codec-config bits reach the codec; any other bits in
            // frame.flags are masked off.
            val flags = frame.flags and (MediaCodec.BUFFER_FLAG_KEY_FRAME or MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
            mc.queueInputBuffer(index, 0, frame.data.size, frame.timeStamp, flags)
            // Wall-clock time of the first frame queued after each codec start.
            if (!firstFrameQueued) {
                firstFrameQueued = true
                mEventListener?.onCodecParams(mapOf(
                    DecoderEventListener.KEY_QUEUE_FIRST_FRAME_TIMESTAMP to System.currentTimeMillis()))
            }
        }
    }
}

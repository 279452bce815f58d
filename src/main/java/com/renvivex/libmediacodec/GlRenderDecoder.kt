/*
 * Plays decoded video through a GL render task: the codec outputs into a SurfaceTexture built on
 * the task's texture, and the task draws each frame onto the caller's Surface. The constructor
 * starts the render thread at once. Its GL-ready callback creates the codec SurfaceTexture and
 * Surface, then counts down glInitLatch. setDisplaySurface and start wait on that latch for up to
 * 2 s; on timeout, interruption or failure they drop the GL resources, clear useGLRendering and
 * hand the caller's surface to the superclass instead. Frames go from codec to
 * codecSurfaceTexture, then through onFrameAvailable to renderTask.notifyFrameAvailable. release
 * waits up to 3 s for the wrapped listener to report the released state before tearing down GL,
 * and the Builder copies its settings onto a new instance.
 */
package com.renvivex.libmediacodec

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.renvivex.libmediacodec.analyze.IAnalyticsListener
import com.renvivex.libmediacodec.task.SurfaceDrawTask
import com.renvivex.libmediacodec.utils.LogUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 通过GL渲染任务绘制解码输出的视频解码器
 */
class GlRenderDecoder(decoderName: String) : AsyncVideoDecoder(decoderName),
    SurfaceTexture.OnFrameAvailableListener {

    // 渲染任务和Surface
    private var renderTask: SurfaceDrawTask? = null
    /**
     * Wraps the render task's codec texture. It is assigned inside the GL callback and compared in
     * onFrameAvailable so that only its own frames are forwarded.
     */
    private var codecSurfaceTexture: SurfaceTexture? = null
    private var codecOutputSurface: Surface? = null
    /**
     * The caller's display surface. While GL rendering is active, only the render task draws to
     * it; the codec writes to codecOutputSurface instead.
     */
    private var targetSurface: Surface? = null
    /**
     * True only after the GL callback has created both the SurfaceTexture and the Surface without
     * an exception. Cleanup and release set it back to false.
     */
    private val renderTaskReady = AtomicBoolean(false)
    /**
     * Replaced on every initRenderTask call, because a CountDownLatch cannot be reset. Reusing an
     * already counted-down latch would let later waiters pass before the new GL init finished.
     */
    private var glInitLatch = CountDownLatch(1)

    /**
     * Error callbacks from handleError are posted through this handler so they run on the main
     * looper.
     */
    private var mainHandler = Handler(Looper.getMainLooper())
    /**
     * The caller's listener. The wrapper built in setEventListener reads it at call time, so
     * nulling it in release silences any later forwarded callbacks.
     */
    private var originalEventListener: DecoderEventListener? = null
    /**
     * Nothing in this class ever sets this back to true. Once a fallback clears it,
     * setDisplaySurface and start pass straight to the superclass.
     */
    private var useGLRendering = true // 标记是否使用GL渲染
    /**
     * Non-null only while release is waiting. The wrapped onDecoderStateChanged counts it down
     * when the released state arrives.
     */
    private var releaseCompleteLatch: CountDownLatch? = null
    /**
     * Makes release single-entry: a caller that finds it already true returns immediately.
     */
    private val isReleasing = java.util.concurrent.atomic.AtomicBoolean(false)

    init {
        LogUtils.i("$decoderName 初始化 renderTask", TAG)
        // GL initialization begins at construction, before any surface or start call, so it can
        // run alongside the caller's configuration.
        initRenderTask(false)
    }

    /**
     * 清理GL资源，不释放解码器本身
     * 在回退到普通解码时使用，防止资源泄漏
     */
    private fun cleanupGLResources() {
        // Cleared before the surfaces are released, so any code checking readiness sees false
        // first.
        renderTaskReady.set(false)

        renderTask?.apply {
            releaseTask()
        }
        renderTask = null

        // The Surface is released before the SurfaceTexture it was built from.
        codecOutputSurface?.release()
        codecSurfaceTexture?.release()

        codecOutputSurface = null
        codecSurfaceTexture = null
    }

    /**
     * 发生错误时的统一处理函数
     */
    private fun handleError(e: Exception) {
        LogUtils.e("$decoderName Error occurred (GL Override): ${e.message}", TAG)
        // 3: 已释放
        if (mState != State.STATE_RELEASED) {
            // The listener is taken now: release below sets state 3 and clears it before the
            // posted callback runs.
            val listener = originalEventListener
            mainHandler.post {
                listener?.onError(e)
            }
            // The listener was captured above, so the posted onError still reaches it after
            // release clears originalEventListener.
            release()
        }
    }

    /**
     * 初始化渲染任务
     *
     * @param isRetry 是否是重试
     * @return 是否成功初始化
     */
    private fun initRenderTask(isRetry: Boolean): Boolean {
        val retryText = if (isRetry) "(重试)" else ""

        // 重置渲染任务准备状态
        renderTaskReady.set(false)
        // Each attempt gets its own latch; see the field comment.
        glInitLatch = CountDownLatch(1)

        try {
            // 创建SurfaceDrawTask，GL初始化完成后在回调中创建解码输出的Surface
            renderTask = SurfaceDrawTask {
                LogUtils.d("$decoderName GL初始化完成回调被触发$retryText", TAG)

                // 通过SurfaceDrawTask获取SurfaceTexture
                val textureId = renderTask!!.codecTextureId
                // A texture id of -1 is treated as failure. Readiness stays false, but the latch
                // below is still counted down.
                if (textureId != -1) {
                    try {
                        codecSurfaceTexture = SurfaceTexture(textureId)
                        // Frames the codec produces into this texture come back to
                        // onFrameAvailable on this object.
                        codecSurfaceTexture!!.setOnFrameAvailableListener(this@GlRenderDecoder)
                        codecOutputSurface = Surface(codecSurfaceTexture)
                        LogUtils.d("$decoderName Created codec output surface in GL init callback$retryText", TAG)

                        // 如果外部已经设置了Surface，立即更新到渲染任务
                        if (targetSurface != null) {
                            LogUtils.d("$decoderName Target surface already waiting, setting now: $targetSurface", TAG)
                            renderTask?.setSurface(targetSurface)
                        }

                        // Reached only when every creation step above succeeded. An exception
                        // skips it and leaves readiness false.
                        renderTaskReady.set(true)
                    } catch (e: Exception) {
                        LogUtils.e("$decoderName 创建SurfaceTexture/Surface失败$retryText: ${e.message}", TAG)
                    }
                } else {
                    LogUtils.e("$decoderName 获取纹理ID失败，无法创建SurfaceTexture$retryText", TAG)
                }
                // Counting down on every path lets waiters in setDisplaySurface and start wake at
                // once instead of sitting out the 2 s timeout.
                glInitLatch.countDown() // 无论成功失败，都要释放latch
            }

            // A return of true means only that the thread was started. GL readiness is reported
            // later through the callback and the latch.
            Thread(renderTask, "$decoderName-RenderTask").start()
            LogUtils.d("$decoderName 渲染任务线程已启动$retryText", TAG)
            return true
        } catch (e: Exception) {
            LogUtils.e("$decoderName 初始化渲染任务失败$retryText: ${e.message}", TAG)
            // Releasing the latch on failure keeps waiters from blocking on a callback that will
            // never run.
            glInitLatch.countDown()
            renderTask = null
            return false
        }
    }

    /**
     * 当解码的帧送入到SurfaceTexture并可用时回调
     * 渲染任务收到通知后在GL线程中渲染
     */
    override fun onFrameAvailable(st: SurfaceTexture) {
        // 如果不使用GL渲染或者不在STARTED(2)状态，不处理帧
        if (!useGLRendering || mState != State.STATE_RUNNING) return

        // Frames from any other SurfaceTexture are ignored.
        if (st == codecSurfaceTexture && renderTask != null) {
            renderTask?.notifyFrameAvailable(st)
        }
    }

    override fun release() {
        LogUtils.i("$decoderName Releasing (GL Override), state=$mState", TAG)
        // The state check and getAndSet together ensure that only one caller proceeds. A second
        // concurrent or later call returns here.
        if (mState == State.STATE_RELEASED || isReleasing.getAndSet(true)) {
            LogUtils.d("$decoderName 已经在释放中或已释放，忽略重复调用", TAG)
            return
        }

        // Setting the state first stops onFrameAvailable, which requires the running state, and
        // makes handleError skip its own release.
        mState = State.STATE_RELEASED

        try {
            useGLRendering = false

            try {
                // The latch is created before super.release(), so a released-state callback fired
                // during that call can count it down.
                releaseCompleteLatch = CountDownLatch(1)

                // 调用父类的释放方法
                LogUtils.d("${decoderName} 调用MediaCodec的release方法...", TAG)
                val startWaitTime = System.currentTimeMillis()
                super.release()

                // 等待MediaCodec完全释放，但设置超时时间
                try {
                    // If setEventListener was given null, no wrapper exists to count the latch
                    // down, and this wait runs the full 3 s.
                    val completed = releaseCompleteLatch?.await(3, TimeUnit.SECONDS) ?: false
                    val waitTime = System.currentTimeMillis() - startWaitTime

                    if (completed) {
                        LogUtils.d("${decoderName} MediaCodec释放完成，耗时${waitTime}ms", TAG)
                    } else {
                        LogUtils.w("${decoderName} 等待MediaCodec释放超时(3秒)，将继续释放GL资源", TAG)
                    }
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag cleared by await, then continues with GL
                    // teardown.
                    Thread.currentThread().interrupt()
                    LogUtils.w(
                        "${decoderName} " + "等待MediaCodec释放被中断，将继续释放GL资源" + "\n" + Log.getStackTraceString(e),
                        TAG
                    )
                } finally {
                    releaseCompleteLatch = null
                }

                // 然后释放GL相关资源
                LogUtils.d("${decoderName} 开始释放GL资源...", TAG)
                renderTaskReady.set(false)

                // 释放输出Surface
                codecOutputSurface?.release()
                codecSurfaceTexture?.release()
                codecOutputSurface = null
                codecSurfaceTexture = null

                // Dropping the caller's surface here means no later code path can draw to it.
                targetSurface = null


                renderTask?.apply {
                    LogUtils.d("${decoderName} 释放渲染任务...", TAG)
                    // An exception from releaseTask is only logged, so renderTask is still set to
                    // null below.
                    try {
                        releaseTask()
                    } catch (e: Exception) {
                        LogUtils.e("${decoderName} 释放渲染任务时发生异常: ${e.message}", TAG)
                    }
                }
                renderTask = null

                LogUtils.i("${decoderName} GL资源释放完成", TAG)
            } catch (e: Exception) {
                LogUtils.e("${decoderName} 释放过程中发生异常: ${e.message}", TAG)
            }
        } finally {
            // The finally block always clears both listeners and resets isReleasing. mState stays
            // released, so any later release returns at the first check.
            mEventListener = null
            originalEventListener = null
            isReleasing.set(false)
            LogUtils.i("$decoderName 释放流程完成", TAG)
        }
    }

    /**
     * While GL is in use, the codec is pointed at codecOutputSurface and the caller's surface goes
     * to the render task. Any failure to reach that state falls back to handing the caller's
     * surface to the superclass.
     */
    override fun setDisplaySurface(surface: Surface?) {
        LogUtils.i("$decoderName setDisplaySurface (GL Override): $surface", TAG)

        // 如果没有使用GL渲染或者渲染任务初始化失败，直接使用父类方法
        if (!useGLRendering) {
            super.setDisplaySurface(surface)
            return
        }

        // 如果Surface没有变化
        if (targetSurface == surface) {
            LogUtils.d("$decoderName Target surface unchanged.", TAG)
            // 确保内部解码器 surface 是正确的 codecOutputSurface
            if (codecOutputSurface != null && mMediaCodec != null && mState >= State.STATE_CONFIGURED && this.surface != codecOutputSurface) {
                try {
                    LogUtils.d("$decoderName Re-applying codecOutputSurface to internal MediaCodec.", TAG)
                    super.setDisplaySurface(codecOutputSurface)
                } catch (e: Exception) {
                    LogUtils.e("$decoderName Error re-applying internal surface: ${e.message}", TAG)
                }
            }
            return
        }

        // 更新目标 Surface 引用
        targetSurface = surface


        // 如果 Surface 为 null，只通知渲染任务
        if (surface == null) {
            // A null target detaches only the render task. The codec keeps decoding into
            // codecOutputSurface.
            renderTask?.setSurface(null)
            // 不调用 super.setDisplaySurface(null)，内部解码器仍将帧送到 codecOutputSurface
            LogUtils.w("$decoderName Target surface set to null.", TAG)
            return // 返回，不需要进一步操作
        }

        if (!renderTaskReady.get()) {
            LogUtils.d("$decoderName Render task not ready yet, waiting for GL init...", TAG)
            try {
                // On timeout the latch is still pending, so the GL resources are torn down before
                // falling back to the caller's surface.
                if (!glInitLatch.await(2, TimeUnit.SECONDS)) {
                    LogUtils.e("$decoderName 等待GL初始化超时，回退到直接设置Surface", TAG)
                    useGLRendering = false
                    cleanupGLResources()
                    super.setDisplaySurface(targetSurface) // 使用原始 Surface
                    return
                }
                // The latch is counted down on failure as well as success, so readiness and the
                // Surface are checked again after the wait.
                if (!renderTaskReady.get() || codecOutputSurface == null) {
                    LogUtils.e("$decoderName GL初始化失败，回退到直接设置Surface", TAG)
                    useGLRendering = false
                    cleanupGLResources()
                    super.setDisplaySurface(targetSurface) // 使用原始 Surface
                    return
                }
                LogUtils.d("$decoderName GL初始化完成，继续设置Surface", TAG)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                LogUtils.e(
                    "$decoderName " + "等待GL初始化被中断，回退到直接设置Surface" + "\n" + Log.getStackTraceString(e),
                    TAG
                )
                useGLRendering = false
                cleanupGLResources()
                super.setDisplaySurface(targetSurface) // 使用原始 Surface
                return
            }
        }

        renderTask?.setSurface(targetSurface) // Pass original surface to render task

        // Ensure the internal decoder *always* uses the codecOutputSurface
        if (codecOutputSurface != null) {
            LogUtils.d("$decoderName Calling super.setDisplaySurface with codecOutputSurface: $codecOutputSurface", TAG)
            try {
                // If the codec rejects codecOutputSurface, GL is abandoned and the codec receives
                // the caller's surface directly.
                super.setDisplaySurface(codecOutputSurface)
            } catch (e: Exception) {
                LogUtils.e("$decoderName Error calling super.setDisplaySurface: ${e.message}", TAG)
                // Fallback to direct rendering
                useGLRendering = false
                cleanupGLResources()
                super.setDisplaySurface(targetSurface) // Fallback to direct
            }
        } else {
            LogUtils.e("$decoderName codecOutputSurface is null after GL init wait!", TAG)
            // Fallback to direct rendering if something went wrong
            useGLRendering = false
            cleanupGLResources()
            super.setDisplaySurface(targetSurface)
        }
    }

    /**
     * The wrapper calls originalEventListener rather than the captured parameter, so release can
     * silence it by clearing that field.
     */
    override fun setEventListener(eventListener: DecoderEventListener?) {
        originalEventListener = eventListener

        // 包装监听器以拦截尺寸变化和状态回调，监听器为 null 时直接传 null
        super.setEventListener(
            if (eventListener != null) {
                object : DecoderEventListener {
                    override fun onCodecParams(params: Map<String, Any>) {
                        originalEventListener?.onCodecParams(params)
                    }

                    /**
                     * The render task learns the new video size before the caller's listener is
                     * told.
                     */
                    override fun onContentSizeChanged(width: Int, height: Int) {
                        LogUtils.d("$decoderName 视频尺寸变化 width=$width, height=$height", TAG)
                        // Update the render task's video size
                        
                        renderTask?.updateVideoSize(width, height)
                        // Pass the event to the original listener
                        originalEventListener?.onContentSizeChanged(width, height)
                    }

                    override fun onDecoderStateChanged(newState: Int) {
                        originalEventListener?.onDecoderStateChanged(newState)

                        // 3: 已释放
                        if (newState == State.STATE_RELEASED && releaseCompleteLatch != null) {
                            LogUtils.d("${decoderName} MediaCodec释放完成的状态回调", TAG)
                            releaseCompleteLatch?.countDown()
                        }
                    }

                    override fun onError(e: Exception) {
                        originalEventListener?.onError(e)
                    }

                    override fun onFirstFrameCome() {
                        originalEventListener?.onFirstFrameCome()
                    }

                    override fun onOutputNoFrame() {
                        originalEventListener?.onOutputNoFrame()
                    }
                }
            } else {
                null
            }
        )
    }

    /**
     * GLRenderDecoder 不支持 SurfaceTexture 作为渲染目标，只输出警告日志。
     * 应使用 setDisplaySurface(Surface) 设置渲染目标。
     *
     * @param texture 被忽略的 SurfaceTexture
     */
    override fun setDisplaySurface(texture: SurfaceTexture?) {
        // GLRenderDecoder 期望明确的 Surface 作为渲染目标，此处忽略操作。
        LogUtils.w(
            "$decoderName setDisplaySurface(SurfaceTexture) (GL Override) - Use setDisplaySurface(Surface).",
            TAG
        )
    }

    /**
     * The no-argument start always uses false for soft.
     */
    override fun start() {
        // Equivalent to start(false).
        start(false)
    }

    override fun updateRenderViewSize(width: Int, height: Int) {
        super.updateRenderViewSize(width, height)
        LogUtils.d("${decoderName} 更新渲染视图大小: width=$width, height=$height", TAG)
        // The render task gets the same window size the superclass receives.
        renderTask?.updateRenderWindowSize(width, height)
    }

    override fun start(soft: Boolean) {
        LogUtils.i("$decoderName start (GL Override), fallback=$soft, state=$mState", TAG)
        // 只在初始状态(0)下启动
        if (mState != State.STATE_UNINITIALIZED) {
            LogUtils.w("$decoderName Already started or not ready. State: $mState", TAG)
            return
        }

        try {
            // Ensure render task is ready
            if (renderTask == null && useGLRendering) {
                LogUtils.w("$decoderName 渲染任务为空，尝试重新创建", TAG)
                // 尝试重新创建渲染任务
                if (!initRenderTask(true)) {
                    useGLRendering = false
                }
            }

            if (!useGLRendering) {
                LogUtils.w("$decoderName GL渲染不可用，回退到普通解码器", TAG)
                super.start(soft) // Use base class start
                return
            }

            // If the task reports it is not ready, GL is abandoned and the codec starts through
            // the superclass with its current surface.
            if (!renderTask!!.waitReady()) {
                // Render task failed initialization via waitReady
                glInitLatch.countDown() // Ensure latch is released if waitReady fails before callback
                LogUtils.e("$decoderName " + "渲染任务EGL初始化失败，回退到普通解码器", TAG)
                useGLRendering = false
                renderTask = null // Clean up task if initialization failed
                super.start(soft) // Fallback to base class start
                return
            }
            LogUtils.d("$decoderName Render task is ready.", TAG)

            // Ensure codec surface texture is created (should have happened in GL callback)
            if (!renderTaskReady.get() || codecOutputSurface == null) {
                try {
                    LogUtils.d("$decoderName Waiting for codecOutputSurface to be created...", TAG)
                    if (!glInitLatch.await(2, TimeUnit.SECONDS)) {
                        LogUtils.e("$decoderName 等待codecOutputSurface创建超时，回退到普通解码器", TAG)
                        useGLRendering = false
                        cleanupGLResources()
                        super.start(soft) // Fallback to base class start
                        return
                    }
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    LogUtils.e("$decoderName 等待codecOutputSurface创建被中断，回退到普通解码器", TAG)
                    useGLRendering = false
                    cleanupGLResources()
                    super.start(soft) // Fallback to base class start
                    return
                }


                if (!renderTaskReady.get() || codecOutputSurface == null) {
                    LogUtils.e("$decoderName codecOutputSurface仍未创建成功，回退到普通解码器", TAG)
                    useGLRendering = false
                    cleanupGLResources()
                    super.start(soft) // Fallback to base class start
                    return
                }
            }

            // GL Resources seem ready, start the actual decoder
            LogUtils.d("$decoderName codec SurfaceTexture/Surface already created, ready for decoding", TAG)
            LogUtils.d("$decoderName Calling super.start()...", TAG)
            // Reached only with renderTaskReady true and codecOutputSurface non-null.
            super.start(soft)

            LogUtils.d("$decoderName super.start() returned. Current state: $mState", TAG)
        } catch (e: Exception) {
            LogUtils.e("$decoderName Failed to start GLRenderDecoder: ${e.message}", TAG)
            // 确保我们释放所有资源，并清空可能不完整的资源
            glInitLatch.countDown() // 确保不会等待超时
            // Any exception in the GL path clears GL state, then tries a plain start once.
            cleanupGLResources()
            try {
                // 尝试回退到标准解码器
                useGLRendering = false
                LogUtils.w("$decoderName 发生异常，回退到普通解码器", TAG)
                super.start(soft)
            } catch (e2: Exception) {
                LogUtils.e("$decoderName 回退到普通解码器也失败: ${e2.message}", TAG)
                // handleError posts onError and calls release, which sets the released state. The
                // release call below therefore returns at its first check.
                handleError(e2)
                release()
            }
        }
    }

    companion object {
        private const val TAG = "GlRenderDecoder"

        /**
         * Runs block against a fresh Builder, then builds, e.g. build("dec") { setFrameRate(30) }.
         */
        fun build(decoderName: String, block: Builder.() -> Unit): GlRenderDecoder {
            return Builder(decoderName).apply(block).build()
        }
    }

    /**
     * GLRenderDecoder的构造器类
     */
    class Builder(private val decoderName: String) {
        /**
         * Defaults used when no setter is called, e.g. a 1920x1080 config size and auto size
         * adjustment enabled.
         */
        internal var decodeEventListener: DecoderEventListener? = null
        internal var analyticsListener: IAnalyticsListener? = null
        internal var width = 1920
        internal var height = 1080
        internal var isAllowAutoAdjustSize = true // default true
        internal var codecName = ""
        internal var isDebug = false
        internal var debugFileDir = ""
        internal var frameRate = 0
        internal var maxBitrate = 0
        internal var decoderUser = 0
        internal var deviceType = 100
        internal var useCustomSize = false
        internal var printDecodeInfo = false

        fun setEventListener(listener: DecoderEventListener): Builder {
            decodeEventListener = listener
            return this
        }

        fun setAutoAdjustSize(isAllowAutoAdjustSize: Boolean): Builder {
            this.isAllowAutoAdjustSize = isAllowAutoAdjustSize
            return this
        }

        fun setUseCustomSize(useCustomSize: Boolean): Builder {
            this.useCustomSize = useCustomSize
            return this
        }

        fun setConfigSize(width: Int, height: Int): Builder {
            this.width = width
            this.height = height
            return this
        }

        fun setCodecName(codecName: String): Builder {
            this.codecName = codecName
            return this
        }

        fun setIsDebug(isDebug: Boolean): Builder {
            this.isDebug = isDebug
            return this
        }

        fun setDebugFilePath(path: String): Builder {
            debugFileDir = path
            return this
        }

        fun setFrameRate(frameRate: Int): Builder {
            this.frameRate = frameRate
            return this
        }

        fun setMaxBitrate(maxBitrate: Int): Builder {
            this.maxBitrate = maxBitrate
            return this
        }

        fun setDecoderUser(decoderUser: Int): Builder {
            this.decoderUser = decoderUser
            return this
        }

        fun setDeviceType(deviceType: Int): Builder {
            this.deviceType = deviceType
            return this
        }

        fun setPrintDecodeInfo(printDecodeInfo: Boolean): Builder {
            this.printDecodeInfo = printDecodeInfo
            return this
        }

        fun setAnalyticsListener(listener: IAnalyticsListener): Builder {
            analyticsListener = listener
            return this
        }

        fun build(): GlRenderDecoder {
            // The constructor already starts the render thread, before any setting below is
            // applied.
            val decoder = GlRenderDecoder(decoderName)

            // 设置事件监听器
            decoder.setEventListener(decodeEventListener)

            // 设置基本参数
            decoder.setConfigSize(width, height)
            decoder.setAutoAdjustSize(isAllowAutoAdjustSize)
            decoder.setCodecName(codecName)
            decoder.setIsDebug(isDebug)
            decoder.debugFilePath = debugFileDir
            decoder.setFrameRate(frameRate)
            decoder.setMaxBitrate(maxBitrate)
            decoder.decoderUser = decoderUser
            decoder.deviceType = deviceType
            decoder.setPrintDecodeInfo(printDecodeInfo)

            analyticsListener?.let { decoder.setAnalyticsListener(it) }

            // The file writer is set up only when debug mode is on and a non-empty directory was
            // given.
            if (decoder.mIsDebug && debugFileDir.isNotEmpty()) {
                decoder.initFileWriter()
            }

            return decoder
        }
    }
}

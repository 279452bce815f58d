/*
 * Renders video frames from a SurfaceTexture onto a display Surface, on the worker thread of an
 * EglTask. Calls from other threads post requests with offer: set the target surface, draw a new
 * frame, or resize the viewport. processRequest then sends each request to a handler on the worker
 * thread. Only the video size is written straight from the caller, under the object lock that the
 * draw step also reads it with. onInit builds the drawer and the external OES texture, and each
 * frame makes the window surface current, latches the texture, rebuilds the flip and aspect-fit
 * matrix, draws and swaps. onStop frees the drawer, the texture and the window surface.
 */
package com.renvivex.libmediacodec.task

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.view.Surface
import androidx.annotation.WorkerThread
import com.renvivex.libmediacodec.utils.LogUtils
import com.serenegiant.egl.EGLBase
import com.serenegiant.egl.EglTask
import com.serenegiant.gl.GLDrawer2D
import com.serenegiant.gl.GLUtils
import java.lang.ref.WeakReference

/**
 * The view sizes default to 1, so the viewport and the aspect division stay positive until
 * MSG_UPDATE_VIEWPORT arrives. initCallback runs on the worker thread from onStart.
 */
class SurfaceDrawTask(
    sharedContext: EGLBase.IContext<*>? = null,
    flags: Int = 0,
    viewWidth: Int = 1,
    viewHeight: Int = 1,
    private val initCallback: (() -> Unit)? = null
) : EglTask(
    sharedContext,
    flags
) {

    companion object {
        private const val TAG = "SurfaceDrawTask"

        // 使用适用于 BT.709 有限范围解码纹理的片段着色器
        private const val FRAGMENT_SHADER_BT709_LIMITED_EXT_ES2 = // ES2 版本
            """#version 100
#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
void main() {
    vec4 texColor = texture2D(sTexture, vTextureCoord);
    vec3 rgb = texColor.rgb * 0.85882 + 0.06275;
    gl_FragColor = vec4(rgb, texColor.a);
}
"""
        /**
         * Uses the same per-channel scale and offset as the ES2 shader, written for GLSL ES 3.00
         * with texture() and an explicit output variable. onInit picks one of the two by the
         * context's GLES version.
         */
        private const val FRAGMENT_SHADER_BT709_LIMITED_EXT_ES3 = // ES3 版本
            """#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;
in vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
layout(location = 0) out vec4 o_FragColor;
void main() {
    vec4 texColor = texture(sTexture, vTextureCoord);
    vec3 rgb = texColor.rgb * 0.85882 + 0.06275;
    o_FragColor = vec4(rgb, texColor.a);
}
"""

        // 消息ID常量
        const val MSG_SET_TARGET_SURFACE = 1
        const val MSG_DRAW_FRAME = 2
        const val MSG_RELEASE_TASK = 3
        /**
         * processRequest routes each id. This message carries the width in arg1 and the height in
         * arg2.
         */
        const val MSG_UPDATE_VIEWPORT = 4 // 更新视口的消息ID
    }

    /**
     * Wraps the current target Surface. It stays null when no target is set or creation failed,
     * and then handleDrawFrame skips every frame.
     */
    private var displayEglSurface: EGLBase.IEglSurface? = null
    private var drawer: GLDrawer2D? = null
    /**
     * A value of -1 means no texture exists, either before onInit or after
     * releaseDrawerAndSurface.
     */
    var codecTextureId = -1
        private set
    /**
     * getTransformMatrix refills this for each frame, and it goes to the drawer next to mvpMatrix.
     */
    private val texMatrix = FloatArray(16) // OES纹理的变换矩阵
    private var viewWidth = viewWidth
    private var viewHeight = viewHeight

    // 视频尺寸
    private var videoWidth = 2560
    /**
     * updateVideoSize may write these from any thread, but only under the lock. handleDrawFrame
     * reads them inside the same lock, so one frame never pairs a new width with an old height.
     */
    private var videoHeight = 1440

    private var frameCount = 0

    // 允许外部设置的缩放因子，1.0=填满，<1.0则显示内容小于窗口
    private var scaleFactor = 1.0f

    // 标准 MVP 矩阵，用于实现 aspect fit 和垂直翻转
    private lateinit var mvpMatrix: FloatArray

    // 当前的Surface弱引用
    private var displaySurfaceRef: WeakReference<Surface>? = null

    /**
     * 设置 MVP 矩阵以实现 aspect fit 和垂直翻转效果
     *
     * @param videoWidth 视频宽度
     * @param videoHeight 视频高度
     * @param viewWidth 视图宽度
     * @param viewHeight 视图高度
     */
    private fun calculateMvpMatrix(videoWidth: Int, videoHeight: Int, viewWidth: Int, viewHeight: Int) {
        // Reset to identity on every call, because scaleM multiplies in place and the previous
        // frame's scale would otherwise compound.
        Matrix.setIdentityM(mvpMatrix, 0)

        // With any size zero or negative the aspect ratios are meaningless, so only the vertical
        // flip is kept.
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            // 无效尺寸，默认只做垂直翻转操作
            Matrix.scaleM(mvpMatrix, 0, 1.0f, -1.0f, 1.0f)
            return
        }

        val videoAspect = videoWidth.toFloat() / videoHeight.toFloat()
        val viewAspect = viewWidth.toFloat() / viewHeight.toFloat()

        // 步骤 1: 应用翻转 - 水平不变，垂直翻转
        Matrix.scaleM(mvpMatrix, 0, 1.0f, -1.0f, 1.0f) // 翻转Y坐标

        // 步骤 2: 应用缩放 - 实现 aspect fit (根据当前 Surface 尺寸加以缩放)
        var scaleX = 1.0f
        var scaleY = 1.0f

        // Example: video 2560x1440 gives 1.7778 and view 1080x1920 gives 0.5625, so scaleY =
        // 0.5625 / 1.7778 = 0.3164 and scaleX stays 1. Equal aspects leave both at 1.
        if (videoAspect > viewAspect) {
            // 视频比视图更宽，需要在上下留出空间
            scaleY = viewAspect / videoAspect
        } else if (videoAspect < viewAspect) {
            // 视图比视频更宽，需要在左右留出空间
            scaleX = videoAspect / viewAspect
        }
        // scaleFactor shrinks both axes equally. With 0.8 the example above becomes 0.8 by 0.2531.
        scaleX *= scaleFactor
        scaleY *= scaleFactor
        // The result is diagonal (scaleX, -scaleY, 1), so the order of flip and scale does not
        // change it.
        Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1.0f)
    }

    /**
     * 更新视频尺寸
     *
     * @param width 视频宽度
     * @param height 视频高度
     */
    fun updateVideoSize(width: Int, height: Int) {
        // Non-positive sizes are ignored and the last valid size stays in use.
        if (width > 0 && height > 0) {
            // Set as a pair under the lock the drawing thread reads them with.
            synchronized(this) {
                videoWidth = width
                videoHeight = height
            }
            LogUtils.d("更新视频尺寸: ${width}x${height}", TAG)
        }
    }

    /**
     * 外部可调用的方法，用于通知 Surface 尺寸变化
     * 将在 processRequest 中处理
     *
     * @param width 渲染窗口宽度
     * @param height 渲染窗口高度
     */
    fun updateRenderWindowSize(width: Int, height: Int) {
        // Non-positive sizes are ignored. A valid size is only stored by processRequest and takes
        // effect on the next drawn frame.
        if (width > 0 && height > 0) {
            offer(MSG_UPDATE_VIEWPORT, width, height)
            LogUtils.d("请求更新视窗大小: ${width}x${height}", TAG)
        }
    }

    // 设置缩放因子，允许外部控制内容大小
    fun setScaleFactor(factor: Float) {
        // Values outside (0, 1] are ignored and the previous factor is kept.
        if (factor > 0 && factor <= 1.0f) {
            scaleFactor = factor
            LogUtils.d("设置缩放因子: $factor", TAG)
        }
    }

    /**
     * 设置目标窗口 Surface
     * 可以安全地从其他线程调用
     */
    fun setSurface(surface: Surface?) {
        LogUtils.i("setSurface: $surface", TAG)
        // The Surface is sent wrapped in a weak reference. If it is collected before the worker
        // handles the request, it acts like null: the old EGL surface is released and no new one
        // is made.
        offer(MSG_SET_TARGET_SURFACE, surface?.let { WeakReference(it) })
    }

    /**
     * 通知有新帧可用
     * 可以安全地从其他线程调用
     *
     * @param surfaceTexture 纹理源
     */
    fun notifyFrameAvailable(surfaceTexture: SurfaceTexture) {
        // Frames offered after the task has stopped or finished are dropped.
        if (isRunning() && !isFinished()) {
            offer(MSG_DRAW_FRAME, surfaceTexture)
        }
    }

    /**
     * 任务初始化
     */
    @WorkerThread
    override fun onInit(width: Int, height: Int, arg: Any?) {
        super.onInit(width, height, arg)
        LogUtils.d("onInit: EGL initialized on thread ${Thread.currentThread().name}", TAG)

        // 选择 BT.709 片段着色器
        val fragmentShader = if (getGLContext().isGLES3()) {
            FRAGMENT_SHADER_BT709_LIMITED_EXT_ES3
        } else {
            FRAGMENT_SHADER_BT709_LIMITED_EXT_ES2
        }

        // 初始化绘制器，使用选择的片段着色器
        drawer = GLDrawer2D.create(
            getGLContext().isGLES3(),
            true,
            fragmentShader
        )
        LogUtils.d("onInit: GLDrawer2D created with NEW BT.709 Limited Range fragment shader.", TAG)

        // 获取纹理 ID
        codecTextureId = drawer!!.initTex(GLES20.GL_TEXTURE0)

        // Sets linear filtering and edge clamping on the external texture, then unbinds it so
        // later GL state does not touch it.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, codecTextureId)
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)

        LogUtils.d("onInit: codecTextureId=$codecTextureId", TAG)

        // 初始化 MVP 矩阵
        mvpMatrix = FloatArray(16)
        // mvpMatrix is lateinit and is allocated only here. calculateMvpMatrix runs only after
        // handleDrawFrame finds drawer set, and drawer is assigned earlier in this same method.
        Matrix.setIdentityM(mvpMatrix, 0) // 手动计算时先设为单位矩阵

        LogUtils.d("onInit: Manual MVP matrix for flip/scale.", TAG)
    }


    /**
     * 处理任务请求
     */
    @WorkerThread
    override fun processRequest(what: Int, arg1: Int, arg2: Int, obj: Any?): Any? {
        when (what) {
            MSG_DRAW_FRAME -> {
                // An obj that is not a SurfaceTexture becomes null, and handleDrawFrame then
                // returns without drawing.
                handleDrawFrame(obj as? SurfaceTexture)
            }

            MSG_SET_TARGET_SURFACE -> {
                // 使用弱引用处理Surface变化
                val displaySurface =
                    @Suppress("UNCHECKED_CAST")
                    (obj as? WeakReference<Surface>)
                // A failed cast gives null, which detaches the current window surface.
                handleSetTargetSurface(displaySurface)
            }

            MSG_UPDATE_VIEWPORT -> {
                val width = arg1
                val displayHeight = arg2
                // Only stores the size. The viewport and matrix use it on the next frame.
                viewWidth = width
                viewHeight = displayHeight
                LogUtils.d("更新视窗大小: width=$width, height=$displayHeight", TAG)
            }

            MSG_RELEASE_TASK -> {
                releaseSelf()
            }
        }
        return null
    }

    /**
     * 处理设置目标Surface
     */
    @WorkerThread
    private fun handleSetTargetSurface(displaySurfaceRef: WeakReference<Surface>?) {
        // 从弱引用中获取实际Surface
        val displaySurface = displaySurfaceRef?.get()

        LogUtils.d("handleSetTargetSurface: New Surface = $displaySurface", TAG)

        // 清理旧EGL表面
        displayEglSurface?.let {
            LogUtils.d("Releasing previous EGL surface: $it", TAG)
            // The old surface is released only if still valid, but the field is cleared either
            // way, so no stale handle stays.
            if (it.isValid()) {
                it.release()
            }
            displayEglSurface = null
        }

        // 存储弱引用而不是直接存Surface
        this.displaySurfaceRef = displaySurfaceRef

        // A null or dead Surface leaves displayEglSurface null, so drawing pauses until a valid
        // surface is set.
        if (displaySurface != null && displaySurface.isValid) {
            try {
                // 创建关联到传入Surface的新EGL表面
                displayEglSurface = getEgl().createFromSurface(displaySurface)
                LogUtils.d("Created new EGL surface: $displayEglSurface for $displaySurface", TAG)
            } catch (e: Exception) {
                LogUtils.e("Exception creating EGL surface: ${e.message}", TAG)
                // If creation fails, the task keeps running with no target.
                displayEglSurface = null
            }
        } else {
            LogUtils.w("Target surface is null or invalid, cannot create EGL surface.", TAG)
        }
    }

    /**
     * 处理绘制帧
     */
    @WorkerThread
    private fun handleDrawFrame(surfaceTexture: SurfaceTexture?) {
        // 检查必要资源是否可用
        if (drawer == null || displayEglSurface == null || !displayEglSurface!!.isValid() ||
            codecTextureId == -1 || surfaceTexture == null
        ) {
            // Every check runs before any GL call. Returning here skips updateTexImage, so this
            // frame is never latched.
            return
        }

        // 递增帧计数
        frameCount++

        try {
            // 使窗口表面成为当前EGL上下文
            displayEglSurface!!.makeCurrent()

            // 更新OES纹理图像
            surfaceTexture.updateTexImage()

            // 获取纹理变换矩阵
            surfaceTexture.getTransformMatrix(texMatrix)

            // 计算 MVP 矩阵
            synchronized(this) { calculateMvpMatrix(videoWidth, videoHeight, viewWidth, viewHeight) }

            // 设置视口并清空
            GLES20.glViewport(0, 0, viewWidth, viewHeight)
            // The window surface was made current above, which updateTexImage needs before it can
            // write the texture. Clearing to opaque black fills the bars that aspect fit leaves.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

            // 设置混合模式
            GLES20.glEnable(GLES20.GL_BLEND)
            // Premultiplied-alpha blending lays the frame over the cleared black.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

            // 绘制 OES 纹理
            drawer!!.draw(
                GLES20.GL_TEXTURE0,
                codecTextureId,
                texMatrix,
                0,
                mvpMatrix,
                0
            )

            // 检查 GL 错误
            val error = GLES20.glGetError()
            // A GL error is only logged. The buffers are still swapped.
            if (error != GLES20.GL_NO_ERROR) {
                LogUtils.e("GL error in draw: 0x${Integer.toHexString(error)}", TAG)
            }

            // 交换缓冲区显示画面
            displayEglSurface!!.swap()

        } catch (e: Exception) {
            // Exceptions are logged and the frame is lost, but the task keeps handling later
            // requests.
            LogUtils.e("Exception during drawing: ${e.message}", TAG)
            e.printStackTrace()
        }
    }

    /**
     * 任务启动时调用
     */
    @WorkerThread
    override fun onStart() {
        // onStart runs on the worker thread, so initCallback runs there too.
        LogUtils.d("onStart: Task started", TAG)
        // 在任务启动时调用初始化回调
        initCallback?.invoke()
        LogUtils.d("onStart: Init callback invoked", TAG)
    }

    /**
     * 任务停止时调用
     */
    @WorkerThread
    override fun onStop() {
        // The drawer, texture and window surface are freed here, while the EGL context still
        // exists.
        LogUtils.d("onStop: Task stopping, releasing GL resources", TAG)
        // Release GL resources managed by this task
        releaseDrawerAndSurface()
    }

    /**
     * 任务释放时调用
     */
    @WorkerThread
    override fun onRelease() {
        LogUtils.d("onRelease: EGL context being released", TAG)
        // The EglTask base class handles the release of the EGL context itself.
        super.onRelease()
    }

    /**
     * 请求释放任务的方法
     */
    fun releaseTask() {
        // Hands release to EglTask.release; onStop and onRelease then run on the worker thread.
        release(false)
    }

    /**
     * 释放绘制器和Surface资源
     */
    @WorkerThread
    private fun releaseDrawerAndSurface() {
        // The drawer is released and nulled, so later draw requests return early.
        drawer?.release()
        drawer = null

        // The -1 guard stops the same texture id from being deleted twice.
        if (codecTextureId != -1) {
            GLUtils.deleteTex(codecTextureId)
            codecTextureId = -1
        }

        displayEglSurface?.let {
            LogUtils.d("Releasing EGL surface in onStop: $it", TAG)
            // Only a valid surface is released, and the field is cleared either way.
            if (it.isValid()) {
                it.release()
            }
            displayEglSurface = null
        }

        // 清理弱引用
        displaySurfaceRef = null
    }
}

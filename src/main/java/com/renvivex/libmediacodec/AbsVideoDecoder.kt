/*
 * Defines the shared base for video decoders. Subclasses implement the decode, render and surface
 * controls, while the base keeps an Int state, an optional event listener and an analytics
 * observer. When the codec reports a new output format, onFormatChanged works out the visible
 * picture size and sends it to both the listener and the observer.
 */
package com.renvivex.libmediacodec

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.Surface
import androidx.annotation.IntDef

import com.renvivex.libmediacodec.analyze.IAnalyticsListener
import com.renvivex.libmediacodec.analyze.IDecoderObserver
import com.renvivex.libmediacodec.analyze.SimpleAnalyticsListener
import com.renvivex.libmediacodec.analyze.SimpleDecoderObserver
import com.renvivex.libmediacodec.model.VideoFrame
import com.renvivex.libmediacodec.utils.LogUtils

abstract class AbsVideoDecoder {
    companion object {
        const val KEY_CROP_LEFT = "crop-left"
        const val KEY_CROP_RIGHT = "crop-right"
        const val KEY_CROP_BOTTOM = "crop-bottom"
        const val KEY_CROP_TOP = "crop-top"
    }

    /**
     * Holds one of the State constants; getState returns it as a plain Int.
     */
    protected var mState = State.STATE_UNINITIALIZED
    protected var mEventListener: DecoderEventListener? = null
    /**
     * Starts with a default observer, so setAnalyticsListener and resolution reports work before
     * any listener is supplied.
     */
    protected var decoderObserver: IDecoderObserver = SimpleDecoderObserver(SimpleAnalyticsListener(null))

    /**
     * 开始解码
     */
    abstract fun start()

    /**
     * 开始解码
     *
     * @param soft 是否使用软解
     */
    abstract fun start(soft: Boolean)

    /**
     * 是否使用软解
     */
    abstract fun isUseSoftDecoder(): Boolean

    /**
     * 停止解码
     */
    abstract fun stop()

    /**
     * 释放解码器资源
     */
    abstract fun release()

    /**
     * 暂停渲染
     */
    abstract fun pauseRender()

    /**
     * 恢复渲染
     */
    abstract fun resumeRender()

    /**
     * 更新渲染窗口大小
     */
    open fun updateRenderViewSize(width: Int, height: Int) {

    }

    open fun getState(): Int {
        return mState
    }

    /**
     * Passing null stops the size events from onFormatChanged, since every listener call there is
     * null-safe.
     */
    open fun setEventListener(listener: DecoderEventListener?) {
        mEventListener = listener
    }

    /**
     * 添加视频帧
     */
    abstract fun addVideoFrame(videoFrame: VideoFrame)

    /**
     * 设置解码输出界面
     */
    abstract fun setDisplaySurface(surface: Surface?)
    abstract fun setDisplaySurface(surfaceTexture: SurfaceTexture?)

    /**
     * 获取解码输出Surface
     */
    abstract fun getSurface(): Surface?

    /**
     * 设置预置的码流尺寸
     */
    abstract fun setConfigSize(width: Int, height: Int)

    /**
     * 清理Buffer缓存
     */
    abstract fun cleanVideoCache()

    fun setAnalyticsListener(listener: IAnalyticsListener) {
        decoderObserver.setAnalyticsListener(listener)
    }

    protected open fun onFormatChanged(outputFormat: MediaFormat) {
        // Cropping is used only when all four crop keys are present; otherwise the full KEY_WIDTH
        // and KEY_HEIGHT are taken.
        val hasCrop = outputFormat.containsKey(KEY_CROP_RIGHT) && outputFormat.containsKey(
            KEY_CROP_LEFT) &&
                outputFormat.containsKey(KEY_CROP_BOTTOM) &&
                outputFormat.containsKey(KEY_CROP_TOP)
        // Crop edges are inclusive, hence the +1: crop-left 0 and crop-right 1279 give a width of
        // 1280.
        val width = if (hasCrop) outputFormat.getInteger(KEY_CROP_RIGHT) - outputFormat.getInteger(
            KEY_CROP_LEFT) + 1 else outputFormat.getInteger(MediaFormat.KEY_WIDTH)
        val height = if (hasCrop) outputFormat.getInteger(KEY_CROP_BOTTOM) - outputFormat.getInteger(
            KEY_CROP_TOP) + 1 else outputFormat.getInteger(MediaFormat.KEY_HEIGHT)
        LogUtils.i(
            "onFormatChanged: Now width=$width, height=$height")
        // A 1920 by 1088 output, for example crop-top 0 and crop-bottom 1087, is reported to both
        // the listener and the observer as 1920 by 1080. Every other size passes through
        // unchanged.
        if (width == 1920 && height == 1088) {
            mEventListener?.onContentSizeChanged(1920, 1080) // Report 1920*1088 as 1920*1080
            decoderObserver.onResolutionChanged(1920, 1080)
        } else {
            mEventListener?.onContentSizeChanged(width, height)
            decoderObserver.onResolutionChanged(width, height)
        }
    }

    interface DecoderEventListener {
        fun onError(e: Exception)
        fun onCodecParams(params: Map<String, Any?>)
        fun onOutputNoFrame()
        fun onDecoderStateChanged(state: Int)
        fun onContentSizeChanged(width: Int, height: Int)
        fun onFirstFrameCome()

        companion object {
            const val KEY_QUEUE_FIRST_FRAME_TIMESTAMP: String = "queue_first_frame_timestamp"
        }
    }

    /**
     * Source-retained, so the annotation only lets tools check that Int state values come from
     * these constants and has no runtime effect. STATE_CONFIGURING is 4, after RELEASED, so the
     * numbers do not follow lifecycle order.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(State.STATE_UNINITIALIZED,
        State.STATE_CONFIGURED,
        State.STATE_RUNNING,
        State.STATE_RELEASED,
        State.STATE_CONFIGURING)
    annotation class State {
        companion object {
            const val STATE_UNINITIALIZED: Int = 0
            const val STATE_CONFIGURED: Int = 1
            const val STATE_RUNNING: Int = 2
            const val STATE_RELEASED: Int = 3
            const val STATE_CONFIGURING: Int = 4
        }
    }
}

/*
 * Chooses an audio decoder builder, either MediaCodec-based AsyncAudioDecoder or
 * FFmpegAudioDecoder, from the MIME type, the board and a MediaCodec preference, and can also
 * share decoders through a reference-counted cache. The cache is keyed by identifier and MIME
 * type. createDecoderBuilder returns either a plain Builder or a CachedBuilder, and only
 * CachedBuilder.build() puts a decoder into decoderCache. releaseDecoder takes one reference away
 * and stops the decoder when no references remain. Every cache access is done under cacheLock. A
 * global output device is set on each newly cached decoder and pushed to the ones already cached.
 */
package com.renvivex.libmediacodec.audio

import android.media.AudioDeviceInfo
import com.renvivex.libmediacodec.AbsAudioDecoder
import com.renvivex.libmediacodec.AsyncAudioDecoder
import com.renvivex.libmediacodec.utils.BoardUtils
import com.renvivex.libmediacodec.utils.CodecUtils
import com.renvivex.log.loglib.XLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The constructor is private, so everything is reached through the companion object.
 */
class AudioDecoderFactory private constructor() {

    /**
     * decoderCache, cacheLock and globalAudioDevice live here, so they are shared by every caller
     * in the process.
     */
    companion object {
        private const val TAG = "AudioDecoderFactory"

        /**
         * With preferMediaCodec false, both outer branches give FFmpeg. So MediaCodec is picked
         * only when the preference and the support check both hold. Example: an opus type with
         * preference true on a board where MediaCodec supports it gives AsyncAudioDecoder.
         */
        private fun createBuilderInternal(
            identifier: String,
            mimeType: String,
            preferMediaCodec: Boolean
        ): Builder {
            XLog.debug(TAG, "createBuilderInternal() mimeType: $mimeType preferMediaCodec: $preferMediaCodec")
            // The MIME check is a substring match, so any type whose text contains "opus" takes
            // this path.
            val builder = if (mimeType.contains("opus") && BoardUtils.is9679Board() && !preferMediaCodec) {
                // 9679 板上的 opus 在不优先 MediaCodec 时走 FFmpeg 软解
                Builder(FFmpegAudioDecoder.Builder(identifier, mimeType))
            } else {
                if (CodecUtils.isMediaCodecDecoderSupport(mimeType) && preferMediaCodec) {
                    XLog.debug(TAG, "MediaCodec support $mimeType")
                    Builder(AsyncAudioDecoder.Builder(identifier, mimeType))
                } else {
                    XLog.debug(TAG, "MediaCodec not support $mimeType")
                    Builder(FFmpegAudioDecoder.Builder(identifier, mimeType))
                }
            }
            return builder
        }

        /**
         * 解码器缓存，key为 identifier + mimeType 的组合
         */
        private val decoderCache = ConcurrentHashMap<String, CachedDecoder>()

        /**
         * 解码器缓存锁，保证线程安全的缓存操作
         */
        private val cacheLock = ReentrantLock()

        /**
         * 全局音频输出设备，当通过此Factory创建新解码器时自动应用
         */
        @Volatile
        private var globalAudioDevice: AudioDeviceInfo? = null

        /**
         * 生成缓存key的统一方法（支持可空参数）
         */
        private fun generateCacheKey(identifier: String?, mimeType: String?): String {
            // Example: identifier "mic" and type "audio/opus" give "mic:audio/opus". A null part
            // becomes the text "null".
            return "$identifier:$mimeType"
        }

        /**
         * 创建解码器Builder
         *
         * @param identifier 解码器标识符
         * @param mimeType 音频MIME类型
         * @param preferMediaCodec 是否优先使用MediaCodec
         * @param enableCache 是否启用缓存功能
         * @return Builder实例
         */
        @JvmStatic
        fun createDecoderBuilder(
            identifier: String,
            mimeType: String,
            preferMediaCodec: Boolean,
            enableCache: Boolean
        ): Builder {
            XLog.debug(TAG, "createDecoderBuilder() identifier: $identifier, mimeType: $mimeType, preferMediaCodec: $preferMediaCodec, enableCache: $enableCache")
            
            // A builder from this path is never entered into decoderCache. Calling releaseDecoder
            // does not stop its decoder, so the caller must stop it directly.
            if (!enableCache) {
                // 不使用缓存，创建新的解码器
                return createBuilderInternal(identifier, mimeType, preferMediaCodec)
            }

            // Holding the lock from lookup to increment means a hit cannot count a reference on an
            // entry that releaseDecoder is removing at the same moment.
            cacheLock.withLock {
                val cacheKey = generateCacheKey(identifier, mimeType)
                val cachedDecoder = decoderCache[cacheKey]

                return if (cachedDecoder != null) {
                    // 找到缓存的解码器，增加引用计数
                    cachedDecoder.referenceCount.incrementAndGet()
                    XLog.debug(TAG, "Reuse cached decoder: $cacheKey, refCount=${cachedDecoder.referenceCount.get()}")
                    // With isCached true, every setter on the returned builder is ignored, and the
                    // decoder keeps the settings of the builder that first built it.
                    CachedBuilder(cachedDecoder.decoder, cacheKey, true)
                } else {
                    // 创建新解码器并缓存
                    XLog.debug(TAG, "Create new cached decoder: $cacheKey")
                    val builder = createBuilderInternal(identifier, mimeType, preferMediaCodec)
                    // Nothing is put in the cache here; the entry only appears when build() runs.
                    // Until then, another call with the same key also misses and gets its own
                    // fresh builder, whose build() then shares the first decoder built.
                    CachedBuilder(builder, cacheKey, false)
                }
            }
        }

        /**
         * 根据 BoardUtils 自动选择配置创建解码器（使用cache方式）
         *
         * @param identifier 解码器标识符
         * @param mimeType 音频MIME类型
         * @return Builder实例
         */
        @JvmStatic
        fun createDecoderBuilder(identifier: String, mimeType: String): Builder {
            // This is false only for opus on a 9679 or 3576 board. Example: opus on 3576 gives
            // false, and createBuilderInternal then returns FFmpeg. AAC on 9679 gives true.
            val preferMediaCodec = !(BoardUtils.is9679Board() || BoardUtils.is3576Board()) ||
                    !mimeType.contains("opus")
            return createDecoderBuilder(identifier, mimeType, preferMediaCodec, true)
        }

        /**
         * 释放指定的解码器引用
         *
         * @param identifier 解码器标识符
         * @param mimeType 音频MIME类型
         */
        @JvmStatic
        fun releaseDecoder(identifier: String, mimeType: String) {
            cacheLock.withLock {
                val cacheKey = generateCacheKey(identifier, mimeType)
                val cachedDecoder = decoderCache[cacheKey]

                if (cachedDecoder != null) {
                    // Example: a count of 2 drops to 1 and the decoder stays cached. A count of 1
                    // drops to 0, and the decoder is stopped and removed.
                    val refCount = cachedDecoder.referenceCount.decrementAndGet()
                    XLog.debug(TAG, "Release decoder: $cacheKey, remaining refCount=$refCount")

                    if (refCount <= 0) {
                        XLog.debug(TAG, "No more references, stop and remove decoder: $cacheKey")
                        // 停止解码器
                        try {
                            // An exception from stop() is logged and not rethrown, so the entry
                            // below is still removed.
                            cachedDecoder.decoder.stop()
                        } catch (e: Exception) {
                            XLog.errorWithThrowable(TAG, "Error stopping decoder: $cacheKey", e)
                        }
                        // Once the entry is removed, the next cached request for this key misses
                        // and builds a new decoder.
                        decoderCache.remove(cacheKey)
                    }
                } else {
                    // This case is reached by a release after the entry was already removed, or
                    // for a decoder created with enableCache false.
                    XLog.warn(TAG, "Try to release non-existent decoder: $cacheKey")
                }
            }
        }

        /**
         * 清空所有缓存的解码器
         */
        @JvmStatic
        fun clearCache() {
            // Each cached decoder is stopped whatever its count. Holders keep stopped decoders,
            // and their later releaseDecoder calls reach the warning branch.
            cacheLock.withLock {
                XLog.debug(TAG, "Clear all cached decoders: ${decoderCache.size}")
                decoderCache.values.forEach { cachedDecoder ->
                    try {
                        cachedDecoder.decoder.stop()
                    } catch (e: Exception) {
                        XLog.errorWithThrowable(TAG, "Error stopping decoder during clear", e)
                    }
                }
                decoderCache.clear()
                // The device is cleared as well, so decoders built after this get no preferred
                // device.
                globalAudioDevice = null
            }
        }

        /**
         * 设置全局音频输出设备
         * 当通过此Factory创建新解码器时，会自动应用此设置
         *
         * @param device 音频输出设备，null表示清除设置
         * @return 设置是否全部成功
         */
        @JvmStatic
        fun setGlobalAudioOutputDevice(device: AudioDeviceInfo?): Boolean {
            // This is written before cacheLock is taken. A CachedBuilder.build() waiting on the
            // lock will therefore read the new device once it gets in.
            globalAudioDevice = device
            var allSuccess = true

            cacheLock.withLock {
                // 同时更新所有已缓存的解码器
                XLog.debug(TAG, "Set global audio device: ${device?.productName}, affecting ${decoderCache.size} decoders")
                decoderCache.values.forEach { cachedDecoder ->
                    val curDevice = cachedDecoder.decoder.currentAudioDevice
                    XLog.debug(TAG, "current device: ${curDevice?.productName} id: ${curDevice?.id}")

                    // A null device is never skipped, so clearing is always sent to each decoder.
                    // A decoder that is skipped still counts as a success.
                    if (device != null && device == curDevice) {
                        XLog.debug(TAG, "Audio device is already set, skip")
                        return@forEach
                    }

                    val success = cachedDecoder.decoder.setPreferredAudioDevice(device)
                    if (!success) {
                        XLog.warn(TAG, "Failed to set audio device for decoder")
                        // One failure makes the result false, but the loop goes on updating the
                        // other decoders. An empty cache returns true.
                        allSuccess = false
                    }
                }
            }

            return allSuccess
        }

        /**
         * 获取全局音频输出设备
         *
         * @return 当前设置的全局音频输出设备，null表示未设置
         */
        @JvmStatic
        fun getGlobalAudioOutputDevice(): AudioDeviceInfo? {
            // This read takes no lock. The @Volatile field gives the latest value that was
            // written.
            return globalAudioDevice
        }

        /**
         * 获取缓存统计信息
         *
         * @return 缓存统计字符串
         */
        @JvmStatic
        fun getCacheStats(): String {
            // Example output: "Cached decoders: 1\n  mic:audio/opus: refCount=2\n".
            cacheLock.withLock {
                val sb = StringBuilder()
                sb.append("Cached decoders: ${decoderCache.size}\n")
                decoderCache.forEach { (key, cachedDecoder) ->
                    sb.append("  $key: refCount=${cachedDecoder.referenceCount.get()}\n")
                }
                return sb.toString()
            }
        }
    }

    /**
     * 可变的 Builder 类，允许链式调用
     */
    open class Builder(private val builder: AbsAudioDecoder.Builder?) {
        /**
         * Each setter forwards to the wrapped builder only when one is present and returns this
         * for chaining. With null, as CachedBuilder passes, the setters do nothing.
         */
        open fun aacProfile(aacProfile: Int): Builder {
            builder?.aacProfile(aacProfile)
            return this
        }

        open fun adtsEnable(enable: Boolean): Builder {
            builder?.adtsEnable(enable)
            return this
        }

        open fun audioDecoderCallback(audioDecoderCallback: AbsAudioDecoder.IAudioDecoderCallback): Builder {
            builder?.audioDecoderCallback(audioDecoderCallback)
            return this
        }

        open fun bitDepth(bitDepth: Int): Builder {
            builder?.bitDepth(bitDepth)
            return this
        }

        open fun bitrate(bitrate: Int): Builder {
            builder?.bitRate(bitrate)
            return this
        }

        open fun build(): AbsAudioDecoder {
            // With a null wrapped builder this throws. CachedBuilder overrides build(), so it
            // never reaches this line.
            return builder!!.build()
        }

        open fun channelCount(channelCount: Int): Builder {
            builder?.channelCount(channelCount)
            return this
        }

        open fun dumpPcmFile(enable: Boolean): Builder {
            builder?.dumpPcmFile(enable)
            return this
        }

        open fun fileDir(fileDir: String): Builder {
            builder?.fileDir(fileDir)
            return this
        }

        open fun framePerPacket(framePerPacket: Int): Builder {
            builder?.framePerPacket(framePerPacket)
            return this
        }

        open fun playOnDecoded(playOnDecoded: Boolean): Builder {
            builder?.playOnDecoded(playOnDecoded)
            return this
        }

        open fun printDebugInfo(enable: Boolean): Builder {
            builder?.printDebugInfo(enable)
            return this
        }

        open fun sampleRate(sampleRate: Int): Builder {
            builder?.sampleRate(sampleRate)
            return this
        }

        open fun useCacheQueue(useCacheQueue: Boolean): Builder {
            builder?.useCacheQueue(useCacheQueue)
            return this
        }

    }

    /**
     * 带缓存功能的 Builder
     */
    class CachedBuilder(
        private val builderOrDecoder: Any,
        private val cacheKey: String,
        private val isCached: Boolean
    ) : Builder(null) {

        /**
         * On a hit, builderOrDecoder is a decoder, so the safe cast would give null anyway. On a
         * miss, the call passes through the wrapping Builder to the concrete builder.
         */
        override fun aacProfile(aacProfile: Int): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.aacProfile(aacProfile)
            }
            return this
        }

        override fun adtsEnable(enable: Boolean): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.adtsEnable(enable)
            }
            return this
        }

        override fun audioDecoderCallback(audioDecoderCallback: AbsAudioDecoder.IAudioDecoderCallback): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.audioDecoderCallback(audioDecoderCallback)
            }
            return this
        }

        override fun bitDepth(bitDepth: Int): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.bitDepth(bitDepth)
            }
            return this
        }

        override fun bitrate(bitrate: Int): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.bitrate(bitrate)
            }
            return this
        }

        override fun build(): AbsAudioDecoder {
            if (isCached) {
                // The same decoder is returned on every call without changing the count. Its
                // reference was already counted in createDecoderBuilder.
                XLog.debug(TAG, "Return cached decoder: $cacheKey")
                // 已有缓存，直接返回解码器
                return builderOrDecoder as AbsAudioDecoder
            } else {
                // 创建新解码器并加入缓存
                cacheLock.withLock {
                    // A builder for the same key built first left its decoder here; that one is
                    // shared and counted, as on a cache hit, and no second decoder is made.
                    decoderCache[cacheKey]?.let { cached ->
                        cached.referenceCount.incrementAndGet()
                        // Settings given to this builder are dropped here, because the decoder
                        // returned was set up by the builder that built it first.
                        return cached.decoder
                    }
                    // On a miss, builderOrDecoder is always the Builder made by
                    // createBuilderInternal, so this cast holds.
                    val decoder = (builderOrDecoder as Builder).build()
                    // The new entry starts with a reference count of 1, which stands for this
                    // creator.
                    decoderCache[cacheKey] = CachedDecoder(decoder)
                    // Only decoders built on this path get the global device. The result of
                    // setPreferredAudioDevice is not checked here, unlike in
                    // setGlobalAudioOutputDevice.
                    XLog.debug(TAG, "Cache new decoder: $cacheKey")
                    // 应用全局音频输出设备设置
                    globalAudioDevice?.let { device ->
                        decoder.setPreferredAudioDevice(device)
                        XLog.debug(TAG, "Set global audio device for new decoder: ${device.productName}")
                    }
                    // This creator's reference is the initial count of 1. A releaseDecoder call
                    // with the same identifier and type ends it.
                    return decoder
                }
            }
        }

        override fun channelCount(channelCount: Int): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.channelCount(channelCount)
            }
            return this
        }

        override fun dumpPcmFile(enable: Boolean): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.dumpPcmFile(enable)
            }
            return this
        }

        override fun fileDir(fileDir: String): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.fileDir(fileDir)
            }
            return this
        }

        override fun framePerPacket(framePerPacket: Int): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.framePerPacket(framePerPacket)
            }
            return this
        }

        override fun playOnDecoded(playOnDecoded: Boolean): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.playOnDecoded(playOnDecoded)
            }
            return this
        }

        override fun printDebugInfo(enable: Boolean): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.printDebugInfo(enable)
            }
            return this
        }

        override fun sampleRate(sampleRate: Int): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.sampleRate(sampleRate)
            }
            return this
        }

        /**
         * As with every setter in CachedBuilder, a value set after a cache hit has no effect, and
         * the same chained builder is still returned.
         */
        override fun useCacheQueue(useCacheQueue: Boolean): Builder {
            if (!isCached) {
                (builderOrDecoder as? Builder)?.useCacheQueue(useCacheQueue)
            }
            return this
        }

    }

    /**
     * 缓存的解码器包装类，包含引用计数
     */
    private data class CachedDecoder(
        val decoder: AbsAudioDecoder,
        val referenceCount: AtomicInteger = AtomicInteger(1)
    )
}

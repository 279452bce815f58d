package com.renvivex.libmediacodec.utils

import com.renvivex.log.loglib.XLog

/**
 * The codec library's log: each line goes to the app's log under the given tag.
 */
object LogUtils {
    /**
     * The tag used when a call passes none.
     */
    private const val TAG = "libmediacodec"

    /**
     * Each level maps one to one onto XLog; the message goes unchanged.
     */
    fun i(msg: String, tag: String = TAG) = XLog.info(tag, msg)

    fun d(msg: String, tag: String = TAG) = XLog.debug(tag, msg)

    fun w(msg: String, tag: String = TAG) = XLog.warn(tag, msg)

    fun e(msg: String, tag: String = TAG) = XLog.error(tag, msg)
}

package com.renvivex.libmediacodec.model

/**
 * One unit of a received media stream: its bytes.
 */
open class AbsPayload(val data: ByteArray)

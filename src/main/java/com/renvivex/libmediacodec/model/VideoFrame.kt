package com.renvivex.libmediacodec.model

/**
 * One compressed video frame: its bytes, the MediaCodec buffer flags it carries (key frame, codec
 * config) and its presentation time in microseconds.
 */
class VideoFrame(data: ByteArray, val flags: Int, val timeStamp: Long) : AbsPayload(data)

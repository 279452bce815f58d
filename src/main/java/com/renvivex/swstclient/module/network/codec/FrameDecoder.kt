package com.renvivex.swstclient.module.network.codec

import com.renvivex.libmediacodec.model.VideoFrame
import com.renvivex.log.loglib.XLog

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder
import io.netty.handler.codec.CorruptedFrameException

import payload.PayloadDataListener

/**
 * Splits the video link's byte stream into frames and hands each to the listener as a VideoFrame.
 * A frame is a 4-byte length, a 4-byte word of MediaCodec buffer flags (key frame, codec config),
 * then that many bytes of H.264 data; the relay passes frames on in the same form. A length past
 * MAX_FRAME_LENGTH means the stream is out of step, and the link is closed.
 */
class FrameDecoder : ByteToMessageDecoder() {

    companion object {
        private const val TAG = "FrameDecoder"
        const val HEADER_LENGTH = 8
        const val MAX_FRAME_LENGTH = 3 * 1024 * 1024
    }

    /**
     * Volatile: set from other threads, read on the event loop.
     */
    @Volatile
    private var listener: PayloadDataListener? = null

    fun setListener(listener: PayloadDataListener?) {
        this.listener = listener
    }

    override fun decode(ctx: ChannelHandlerContext, input: ByteBuf, out: MutableList<Any>) {
        // Loops so that one read can yield several frames.
        while (input.readableBytes() >= HEADER_LENGTH) {
            // Peeks at the length without moving the reader index, so a partial frame stays
            // buffered for the next call.
            val length = input.getInt(input.readerIndex())
            // Checked before waiting for the body, so a bad length closes the link at once instead
            // of buffering up to 3,145,728 bytes.
            if (length < 0 || length > MAX_FRAME_LENGTH) {
                throw CorruptedFrameException("bad frame length $length")
            }
            // A length of 1000 needs 1008 readable bytes.
            if (input.readableBytes() < HEADER_LENGTH + length) {
                return
            }
            input.skipBytes(4)
            val flags = input.readInt()
            val data = ByteArray(length)
            input.readBytes(data)
            // Frames go to the listener, not down the pipeline, so out stays empty; with no
            // listener the frame is consumed and dropped. The timestamp is the arrival time in
            // microseconds from the monotonic clock.
            listener?.onVideoFrame(VideoFrame(data, flags, System.nanoTime() / 1000))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        XLog.errorWithThrowable(TAG, "video link closed", cause)
        ctx.close()
    }
}

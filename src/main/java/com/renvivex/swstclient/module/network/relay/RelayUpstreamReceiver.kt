package com.renvivex.swstclient.module.network.relay

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter

/**
 * Sits first in the video link's pipeline: it reads each complete frame (length word, flags word,
 * data; see FrameDecoder) out of what arrives, hands it to the listener, and passes the bytes on
 * untouched to the next handler. One instance per link.
 */
class RelayUpstreamReceiver(private val listener: IDataReceivedListener) : ChannelInboundHandlerAdapter() {

    private val pending: ByteBuf = Unpooled.buffer()

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        if (msg is ByteBuf) {
            pending.writeBytes(msg, msg.readerIndex(), msg.readableBytes())
            while (pending.readableBytes() >= 8) {
                val length = pending.getInt(pending.readerIndex())
                if (length < 0) {
                    // Out of step: the frame decoder after this handler closes the link.
                    pending.clear()
                    break
                }
                if (pending.readableBytes() < 8 + length) {
                    break
                }
                pending.skipBytes(4)
                val flags = pending.readInt()
                val data = ByteArray(length)
                pending.readBytes(data)
                listener.onDataReceived(length, flags, data)
            }
            pending.discardReadBytes()
        }
        ctx.fireChannelRead(msg)
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        pending.release()
        ctx.fireChannelInactive()
    }
}

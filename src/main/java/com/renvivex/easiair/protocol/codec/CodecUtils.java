package com.renvivex.easiair.protocol.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.handler.codec.CorruptedFrameException;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public final class CodecUtils {

    private CodecUtils() {
    }

    /**
     * The peer as "ip:port"; a channel without an inet peer gives its address as text, never null.
     */
    public static String getChannelIPAndPort(Channel channel) {
        SocketAddress address = channel.remoteAddress();
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) address;
            // getAddress is null for an unresolved address; the host string is used then, without
            // a lookup.
            String host = inet.getAddress() != null ? inet.getAddress().getHostAddress() : inet.getHostString();
            return host + ":" + inet.getPort();
        }
        return String.valueOf(address);
    }

    /**
     * Reads a base-128 varint of at most five bytes. When the buffer ends inside the varint the
     * reader index is put back where it was and 0 is returned, so the caller sees that nothing was
     * read. A value past 31 bits comes out negative.
     */
    public static int readRawVarint32(ByteBuf buffer) {
        int start = buffer.readerIndex();
        int result = 0;
        // Five 7-bit groups cover 35 bits; a sixth continuation byte counts as malformed.
        for (int shift = 0; shift < 35; shift += 7) {
            if (!buffer.isReadable()) {
                buffer.readerIndex(start);
                return 0;
            }
            byte b = buffer.readByte();
            // Example: bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 44 + 256 = 300.
            result |= (b & 0x7f) << shift;
            // A clear high bit ends the varint.
            if (b >= 0) {
                return result;
            }
        }
        // Reached only when all five bytes have the continuation bit set.
        throw new CorruptedFrameException("malformed varint32");
    }
}

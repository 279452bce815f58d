/*
 * Feeds a Netty EmbeddedChannel holding FrameDecoder with buffers made of an 8-byte header (data
 * length, then flags) followed by the data, and collects each decoded VideoFrame through the
 * decoder's listener. It checks that several frames are split out of one buffer, that a frame
 * arriving in pieces is held back until complete, and that a negative length closes the channel.
 */
package com.renvivex.swstclient.module.network.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renvivex.libmediacodec.model.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

/**
 * The video link's framing: length, flags, data; frames may arrive several at once or in pieces.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameDecoderTest {

    private static ByteBuf frame(int flags, byte[] data) {
        // Both header ints are written big-endian, length first, so a frame takes 8 bytes plus its
        // data.
        return Unpooled.buffer().writeInt(data.length).writeInt(flags).writeBytes(data);
    }

    @Test
    public void splitsTheStreamIntoFrames() {
        List<VideoFrame> frames = new ArrayList<>();
        FrameDecoder decoder = new FrameDecoder();
        decoder.setListener(payload -> frames.add((VideoFrame) payload));
        EmbeddedChannel channel = new EmbeddedChannel(decoder);

        // Two frames packed in one buffer must both come out of a single read.
        channel.writeInbound(Unpooled.wrappedBuffer(frame(2, new byte[]{1, 2, 3}), frame(1, new byte[]{4, 5})));
        ByteBuf split = frame(0, new byte[100]);
        // The 108-byte frame arrives as 3 bytes (part of the length), then 20 (the rest of the
        // header and 15 data bytes), then the remaining 85; no frame may come out before the last
        // piece.
        channel.writeInbound(split.readRetainedSlice(3));
        channel.writeInbound(split.readRetainedSlice(20));
        assertEquals(2, frames.size());
        channel.writeInbound(split);

        assertEquals(3, frames.size());
        assertArrayEquals(new byte[]{1, 2, 3}, frames.get(0).getData());
        assertEquals(2, frames.get(0).getFlags());
        assertArrayEquals(new byte[]{4, 5}, frames.get(1).getData());
        assertEquals(1, frames.get(1).getFlags());
        assertEquals(100, frames.get(2).getData().length);

        // A length that cannot be (the stream is out of step) closes the link.
        channel.writeInbound(Unpooled.buffer().writeInt(-1).writeInt(0));
        assertFalse(channel.isOpen());
        // No frame is built from the bad header, so the count stays at 3.
        assertEquals(3, frames.size());
    }
}

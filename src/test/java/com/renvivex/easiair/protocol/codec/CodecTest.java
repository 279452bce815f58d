/*
 * Robolectric tests of the command codec and of MessageRouter, run on Netty EmbeddedChannels with
 * no socket. They check that a frame split over two reads decodes once, and that a version-0 frame
 * is read and answered in the format SWSTProtocolSdk parses. They also check that a length prefix
 * past the limit closes the channel, that routing reaches only the command type's event, and that
 * an unknown type yields null.
 */
package com.renvivex.easiair.protocol.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bytello.libshareprotocol.proto.ShareProto;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.protocol.connect.ConnectRequest;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.component.action.SharedWebappAction;
import com.renvivex.swstclient.module.network.MessageRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.TooLongFrameException;
import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    /**
     * Runs the message through CommandEncoder alone and returns the single outbound buffer, which
     * holds the framed bytes as they would go on the wire.
     */
    private static ByteBuf encode(Message message) {
        EmbeddedChannel encoder = new EmbeddedChannel(new CommandEncoder());
        encoder.writeOutbound(message);
        return encoder.readOutbound();
    }

    @Test
    public void frameSplitAcrossReadsDecodesToItsMessage() {
        ConnectRequest request = new ConnectRequest();
        request.setCommandType((byte) 1);
        request.setCommandId((byte) 1);
        request.setPinCode("123456");
        ByteBuf bytes = encode(request);

        EmbeddedChannel decoder = new EmbeddedChannel(new CommandDecoder());
        int half = bytes.readableBytes() / 2;
        // The first half alone produces no message, so writeInbound returns false while the
        // decoder holds the partial frame.
        assertFalse(decoder.writeInbound(bytes.readRetainedSlice(half)));
        // The reader index now sits past the first half, so this writes only the remainder, which
        // completes the frame.
        assertTrue(decoder.writeInbound(bytes));
        ShareProto.ShareMessage frame = decoder.readInbound();
        assertEquals(ProtocolConstant.PROTOCOL_VERSION, frame.getVersion());

        ConnectRequest decoded = (ConnectRequest) MessageRouter.toMessage(frame);
        assertEquals("123456", decoded.getPinCode());
        assertEquals(1, decoded.getCommandId());
    }

    @Test
    public void oldProtocolPeerIsDetectedAndAnsweredInItsFormat() {
        ConnectRequest request = new ConnectRequest();
        request.setCommandType((byte) 1);
        request.setCommandId((byte) 1);
        // Version 0 marks an older peer, and the frame is built by SWSTProtocolSdk.frameToBuffer
        // instead of CommandEncoder.
        request.setVersion((byte) 0);
        request.setPinCode("654321");
        // Both handlers sit on one channel, so the reply is encoded on the channel that received
        // the old-format frame.
        EmbeddedChannel channel = new EmbeddedChannel(new CommandDecoder(), new CommandEncoder());

        channel.writeInbound(Unpooled.wrappedBuffer(SWSTProtocolSdk.frameToBuffer(request)));
        ConnectRequest decoded = (ConnectRequest) MessageRouter.toMessage(channel.readInbound());
        assertEquals("654321", decoded.getPinCode());

        channel.writeOutbound(request);
        ByteBuf reply = channel.readOutbound();
        byte[] bytes = new byte[reply.readableBytes()];
        reply.readBytes(bytes);
        // The reply must parse with SWSTProtocolSdk.bufferToFrame and keep the pin code.
        assertEquals("654321", ((ConnectRequest) SWSTProtocolSdk.bufferToFrame("k", bytes)).getPinCode());
    }

    @Test
    public void oversizedFrameClosesTheChannel() {
        EmbeddedChannel decoder = new EmbeddedChannel(new CommandDecoder());
        ByteBuf length = Unpooled.buffer();
        int size = CommandDecoder.MAX_FRAME_LENGTH + 1;
        // Writes size as a base-128 varint: seven low bits per byte, high bit set on every byte
        // but the last. For example, 300 becomes 0xAC then 0x02.
        while ((size & ~0x7f) != 0) {
            length.writeByte((size & 0x7f) | 0x80);
            size >>>= 7;
        }
        length.writeByte(size);
        try {
            // Only the length prefix is sent, so the decoder must reject the frame from the prefix
            // without waiting for a body.
            decoder.writeInbound(length);
            fail("frame accepted");
        } catch (TooLongFrameException expected) {
            assertFalse(decoder.isOpen());
        }
    }

    @Test
    public void messagesGoToTheLogicOfTheirCommandType() {
        // Both observers subscribe before routing. The connect observer shows the message does not
        // leak into the connect event.
        TestObserver<Action> connect = EventBus.observe(Action.class, ConnectServerAction.ACTION_RECEIVE).test();
        TestObserver<Action> webApp = EventBus.observe(Action.class, SharedWebappAction.SHARED_WEBAPP_RECEIVE).test();
        ShareProto.ShareMessage frame = ShareProto.ShareMessage.newBuilder()
                .setCommandType(ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP).setCommandId(102)
                .setVersion(ProtocolConstant.PROTOCOL_VERSION).setPayload("{}").build();

        new MessageRouter().route(MessageRouter.toMessage(frame));

        connect.assertNoValues();
        // The first web-app event carries the routed message, identified by its command id 102.
        assertEquals(102, webApp.values().get(0).getMessage().getCommandId());
    }

    @Test
    public void unknownCommandTypeIsDropped() {
        ShareProto.ShareMessage frame = ShareProto.ShareMessage.newBuilder()
                .setCommandType(99).setCommandId(1).setVersion(ProtocolConstant.PROTOCOL_VERSION).setPayload("{}").build();
        // Command type 99 has no mapping, so toMessage gives null rather than throwing.
        assertNull(MessageRouter.toMessage(frame));
    }
}

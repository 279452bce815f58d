/*
 * Serialises outbound Message objects in whichever format CommandDecoder recorded for the peer's
 * IP and port. Peers marked old get the bytes from SWSTProtocolSdk.frameToBuffer, written as they
 * are. Peers marked new, or with no record yet, get a varint-length-prefixed ShareMessage
 * protobuf, the format CommandDecoder tries first. Each message's timestamp is set to the current
 * time before either path.
 */
package com.renvivex.easiair.protocol.codec;

import com.bytello.libshareprotocol.proto.ShareProto;
import com.google.gson.Gson;
import com.renvivex.easiair.protocol.GsonProvider;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.log.loglib.XLog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

public class CommandEncoder extends MessageToByteEncoder<Message> {

    private static final String TAG = "CommandEncoder";
    private final Gson mGson;

    /**
     * Overridden only to make the prepender's protected encode callable from this encoder.
     */
    static class InnerProtobufVarint32LengthFieldPrepender extends ProtobufVarint32LengthFieldPrepender {
        @Override
        public void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) throws Exception {
            super.encode(ctx, msg, out);
        }
    }

    /**
     * Created on the first new-format message and reused for later ones.
     */
    private InnerProtobufVarint32LengthFieldPrepender mProtobufVarint32LengthFieldPrepender;

    public CommandEncoder() {
        this.mGson = GsonProvider.INSTANCE.provide();
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Message pkg, ByteBuf out) throws Exception {
        if (pkg == null) {
            XLog.error(TAG, "encode package is null");
            throw new NullPointerException("package is null");
        }
        String channelIPAndPort = CodecUtils.getChannelIPAndPort(ctx.channel());
        Boolean isOldVersion = ProtocolClientKeeper.INSTANCE.getRecord(channelIPAndPort);
        pkg.setTimestamp(System.currentTimeMillis());
        // Messages whose command type and command id are both 0 are sent without a log line.
        if (pkg.getCommandType() != 0 || pkg.getCommandId() != 0) {
            XLog.info(TAG, "send message: " + pkg + " isOldVersion: " + isOldVersion);
        }
        if (isOldVersion != null && isOldVersion) {
            pkg.setTimestamp(System.currentTimeMillis());
            out.writeBytes(SWSTProtocolSdk.frameToBuffer(pkg));
        } else {
            // Header fields are copied into the protobuf, and the whole Message, those fields
            // included, is also serialised by Gson as the JSON payload.
            byte[] msgBytes = ShareProto.ShareMessage.newBuilder().setCommandId(pkg.getCommandId())
                    .setCommandType(pkg.getCommandType()).setTimestamp(pkg.getTimestamp()).setVersion(pkg.getVersion())
                    .setSequence(pkg.getSequence())
                    .setPayload(mGson.toJson(pkg)).build().toByteArray();
            ByteBuf data = Unpooled.wrappedBuffer(msgBytes);
            if (mProtobufVarint32LengthFieldPrepender == null) {
                mProtobufVarint32LengthFieldPrepender = new InnerProtobufVarint32LengthFieldPrepender();
            }
            // Writes a varint of the protobuf's length and then its bytes; a 300-byte message gets
            // the two-byte prefix 0xAC 0x02.
            mProtobufVarint32LengthFieldPrepender.encode(ctx, data, out);
        }
    }
}

/*
 * Splits inbound TCP bytes into messages in two wire formats and records, per remote IP and port,
 * which format the peer uses. Until a peer is recorded as old, each frame is read as a varint
 * length followed by a ShareMessage protobuf. A version of 0, or a parse failure, re-reads the
 * same bytes with a 4-byte length framing and hands them to SWSTProtocolSdk, then marks the peer
 * as old. Later calls for old peers go straight to that path, and channelInactive clears the
 * record. Both inner decoders are created on first use and kept in fields.
 */
package com.renvivex.easiair.protocol.codec;

import android.util.Log;

import com.bytello.libshareprotocol.proto.ShareProto;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.log.loglib.XLog;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.TooLongFrameException;
import io.netty.handler.codec.protobuf.ProtobufDecoder;

import java.util.List;
import java.util.Locale;

/**
 * 由于兼容旧版本  需要根据类型转成不同的协议包
 */
public class CommandDecoder extends ByteToMessageDecoder {

    private static final String TAG = "CommandDecoder";

    /**
     * Shared by both formats. It is the largest varint length decode accepts and the old framer's
     * maximum frame size. For old frames, a 4-byte length at offset 0 with an adjustment of 7
     * gives a frame of field value + 11 bytes, so a field of 20 yields a 31-byte frame with its
     * header kept.
     */
    public static final int MAX_FRAME_LENGTH = 65536;
    public static final int LENGTH_FIELD_LENGTH = 4;
    public static final int LENGTH_ADJUSTMENT = 7;
    public static final int LENGTH_FIELD_OFFSET = 0;

    private InnerLengthBaseDecoder mInnerLengthBaseDecoder;

    private InnerProtocolHandler mInnerProtocolHandler;

    /**
     * Hands the cumulated buffer to the old-format framer; nothing is added to out until a whole
     * frame has arrived.
     */
    private void decoderOldVersion(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (mInnerLengthBaseDecoder == null) {
            mInnerLengthBaseDecoder = new InnerLengthBaseDecoder();
        }
        mInnerLengthBaseDecoder.innerDecode(ctx, in, out);
    }

    /**
     * Every channel's record is removed; only channels recorded as old-version release their SDK
     * session, keyed by "tcp" plus the channel id, the same key used when decoding.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        ProtocolClientKeeper keeper = ProtocolClientKeeper.INSTANCE;
        // The record is read before it is removed, so the release decision uses the value it had
        // while the channel was open.
        Boolean isOldVersion = keeper.getRecord(CodecUtils.getChannelIPAndPort(ctx.channel()));
        keeper.removeRecord(CodecUtils.getChannelIPAndPort(ctx.channel()));
        if (isOldVersion != null && isOldVersion) {
            Log.d(TAG, "old version client disconnect, remove record and release sdk");
            SWSTProtocolSdk.release("tcp" + ctx.channel().id().asLongText());
        }
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        String channelIPAndPort = CodecUtils.getChannelIPAndPort(ctx.channel());
        ProtocolClientKeeper keeper = ProtocolClientKeeper.INSTANCE;
        Boolean isOldVersion = keeper.getRecord(channelIPAndPort);
        // Peers already known to be old skip varint parsing entirely.
        if (isOldVersion != null && isOldVersion) {
            decoderOldVersion(ctx, in, out);
            return;
        }
        // The mark sits before the varint, so the short-data return and both fallbacks below
        // rewind to the start of the length prefix.
        in.markReaderIndex();
        int readerIndex = in.readerIndex();
        int length = CodecUtils.readRawVarint32(in);
        // 长度字段还未接收完整
        if (readerIndex == in.readerIndex()) {
            // Relies on readRawVarint32 consuming nothing while the prefix is incomplete;
            // ByteToMessageDecoder calls again once more bytes arrive.
            return;
        }
        if (length < 0) {
            throw new CorruptedFrameException("negative length: " + length);
        }
        // An oversized length discards every buffered byte and closes the channel before throwing,
        // so the rest of this stream is never parsed.
        if (length > MAX_FRAME_LENGTH) {
            XLog.warn(TAG, "Closing connection, frame length " + length + " exceeds " + MAX_FRAME_LENGTH
                    + ": " + channelIPAndPort);
            in.skipBytes(in.readableBytes());
            ctx.close();
            throw new TooLongFrameException("frame length exceeds " + MAX_FRAME_LENGTH + ": " + length);
        }
        // For example, a prefix of 44 with only 30 bytes behind it rewinds to the mark and waits.
        if (in.readableBytes() < length) {
            in.resetReaderIndex();
            return;
        }
        if (mInnerProtocolHandler == null) {
            mInnerProtocolHandler = new InnerProtocolHandler();
        }
        // The retained slice has its own reference, which the finally block releases whether
        // parsing succeeds, falls back or throws.
        ByteBuf frame = in.readRetainedSlice(length);
        try {
            try {
                mInnerProtocolHandler.innerDecode(ctx, frame, out);
                if (!out.isEmpty()) {
                    // Only the first decoded object is checked, and the record is written only
                    // when that object is a ShareMessage.
                    Object decoded = out.get(0);
                    if (decoded instanceof ShareProto.ShareMessage) {
                        // 版本号为 0 的是旧版本客户端，按旧协议重新解码
                        if (((ShareProto.ShareMessage) decoded).getVersion() == 0) {
                            // Rewinding to the mark also undoes the slice read, so the old framer
                            // reads the varint bytes as the start of its 4-byte length field. If
                            // the old framer throws here, the catch below rewinds and tries it
                            // once more.
                            in.resetReaderIndex();
                            out.clear();
                            decoderOldVersion(ctx, in, out);
                            keeper.putRecord(channelIPAndPort, true);
                        } else {
                            keeper.putRecord(channelIPAndPort, false);
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse exception is taken to mean an old-format peer. Only a second failure
                // closes the channel and propagates the old-format exception.
                XLog.errorWithThrowable(TAG, "Error decoding BytelloMessage, falling back to old protocol", e);
                in.resetReaderIndex();
                out.clear();
                try {
                    decoderOldVersion(ctx, in, out);
                    ProtocolClientKeeper.INSTANCE.putRecord(channelIPAndPort, true);
                } catch (Exception oldVersionException) {
                    XLog.errorWithThrowable(TAG, String.format(Locale.getDefault(),
                            "Failed to decode message from %s, readable bytes: %d, parsed length: %d",
                            channelIPAndPort, in.readableBytes(), length), oldVersionException);
                    XLog.warn(TAG, "Closing connection due to decode failure: " + channelIPAndPort);
                    ctx.close();
                    throw oldVersionException;
                }
            }
        } finally {
            if (frame.refCnt() > 0) {
                frame.release();
            }
        }
    }

    /**
     * Subclassed only to reach ProtobufDecoder's protected decode, which parses all readable bytes
     * of the given slice as one ShareMessage.
     */
    private class InnerProtocolHandler extends ProtobufDecoder {
        public InnerProtocolHandler() {
            super(ShareProto.ShareMessage.getDefaultInstance());
        }

        public void innerDecode(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {
            super.decode(ctx, buffer, out);
        }
    }

    /**
     * Subclassed only to reach the protected single-frame decode of LengthFieldBasedFrameDecoder.
     * The constructor reads a big-endian 4-byte length, strips no bytes and has failFast turned
     * off.
     */
    private class InnerLengthBaseDecoder extends LengthFieldBasedFrameDecoder {
        public InnerLengthBaseDecoder() {
            super(MAX_FRAME_LENGTH, LENGTH_FIELD_OFFSET, LENGTH_FIELD_LENGTH, LENGTH_ADJUSTMENT, 0, false);
        }

        public void innerDecode(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {
            if (buffer == null) {
                XLog.error(TAG, "decode ByteBuf is null");
                return;
            }
            // This returns null until a full frame is buffered. The frame is copied to an array,
            // and the SDK turns it into a message under the key "tcp" plus the channel's long id,
            // the same key channelInactive releases.
            Object decoded = super.decode(ctx, buffer);
            if (decoded != null) {
                ByteBuf frame = (ByteBuf) decoded;
                XLog.info(TAG, "InnerLengthBaseDecoder got ByteBuf with refCnt: " + frame.refCnt()
                        + ", readableBytes: " + frame.readableBytes());
                try {
                    byte[] data = new byte[frame.readableBytes()];
                    frame.readBytes(data);
                    out.add(SWSTProtocolSdk.bufferToFrame("tcp" + ctx.channel().id().asLongText(), data));
                } finally {
                    if (frame.refCnt() > 0) {
                        frame.release();
                        XLog.info(TAG, "InnerLengthBaseDecoder released ByteBuf, refCnt after release: "
                                + frame.refCnt());
                    } else {
                        XLog.warn(TAG, "InnerLengthBaseDecoder ByteBuf already released, refCnt: " + frame.refCnt());
                    }
                }
            }
        }
    }

}

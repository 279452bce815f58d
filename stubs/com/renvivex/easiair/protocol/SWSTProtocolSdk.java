// Stand-in for the maker's old-protocol SDK (outside library, not available): its own simple framing that round-trips a Message, so it only matches peers using this same class.
package com.renvivex.easiair.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Old-protocol frames as CommandDecoder cuts them: a 4-byte big-endian length N, a 7-byte header
 * (command type, command id, version, 4-byte sequence), then N bytes of the message as JSON.
 */
public final class SWSTProtocolSdk {

    private static final int HEADER_LENGTH = 4 + 7;

    private SWSTProtocolSdk() {
    }

    public static int getVersionCode() {
        return ProtocolConstant.PROTOCOL_VERSION;
    }

    /**
     * Frames keep no state between calls here, so a session has nothing to release.
     */
    public static void release(String key) {
    }

    public static byte[] frameToBuffer(Message message) {
        byte[] json = GsonProvider.INSTANCE.provide().toJson(message).getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(HEADER_LENGTH + json.length)
                .putInt(json.length)
                .put(message.getCommandType())
                .put(message.getCommandId())
                .put(message.getVersion())
                .putInt(message.getSequence())
                .put(json)
                .array();
    }

    /**
     * Reads one whole frame; a command type or id without a routed class gives a plain Message.
     */
    public static Message bufferToFrame(String key, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int length = buffer.getInt();
        byte commandType = buffer.get();
        byte commandId = buffer.get();
        byte version = buffer.get();
        int sequence = buffer.getInt();
        String json = new String(data, HEADER_LENGTH, length, StandardCharsets.UTF_8);
        Class<?> type;
        try {
            type = ProtocolConstant.getClass(commandType & 0xff, commandId & 0xff);
        } catch (IllegalArgumentException e) {
            type = Message.class;
        }
        Message message = (Message) GsonProvider.INSTANCE.provide().fromJson(json, type);
        if (message == null) {
            message = new Message();
        }
        message.setCommandType(commandType);
        message.setCommandId(commandId);
        message.setVersion(version);
        message.setSequence(sequence);
        return message;
    }
}

package com.renvivex.swstclient.module.base.api;

import com.renvivex.easiair.protocol.Message;

/**
 * Sends a message of the given command type and id to the receiver.
 */
public interface IMessageHelper {

    /**
     * commandType and commandId select the command. The message carries its content.
     */
    void sendMessage(byte commandType, byte commandId, Message message);
}

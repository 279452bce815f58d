package com.renvivex.swstclient.module.network.util;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.swstclient.module.base.api.IMessageHelper;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.network.CommandConnector;

import app.AppContext;

/**
 * Sends commands to the receiver over the command connection; a command sent while no connection
 * is up is dropped and logged.
 */
public class MessageSender implements IMessageHelper {

    private static final String TAG = "MessageSender";

    private final CommandConnector connector;

    public MessageSender(CommandConnector connector) {
        this.connector = connector;
    }

    public static void send(byte commandType, byte commandId, Message message) {
        AppContext.getMessageSender().sendMessage(commandType, commandId, message);
    }

    /**
     * A command with no body.
     */
    public static void sendCommand(byte commandType, byte commandId) {
        AppContext.getMessageSender().sendMessage(commandType, commandId, new Message());
    }

    public void sendMessage(byte commandType, byte commandId, Message message) {
        message.setCommandType(commandType);
        message.setCommandId(commandId);
        if (!connector.send(message)) {
            XLog.warn(TAG, "not connected, dropped " + message);
        }
    }
}

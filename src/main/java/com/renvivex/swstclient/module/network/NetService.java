package com.renvivex.swstclient.module.network;

/**
 * The app's network side: the command connection to the receiver.
 */
public class NetService {

    private final CommandConnector commandConnector = new CommandConnector(new MessageRouter());

    public CommandConnector getCommandConnector() {
        return commandConnector;
    }
}

package com.renvivex.swstclient.module.network;

import connection.ControlConnection;

/**
 * The app's network side: the command connection to the receiver, which is also the client's
 * session with it, and the remote control's packet link.
 */
public class NetService {

    private final CommandConnector commandConnector = new CommandConnector(new MessageRouter());
    private final ControlConnection controlConnection = new ControlConnection(commandConnector);

    public CommandConnector getCommandConnector() {
        return commandConnector;
    }

    public CommandConnector getSession() {
        return commandConnector;
    }

    public ControlConnection getControlConnection() {
        return controlConnection;
    }
}

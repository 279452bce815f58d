package com.renvivex.swstclient.module.network;

import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.module.base.api.network.IRelayServer;
import com.renvivex.swstclient.module.base.api.network.IRemoteDesktopConnector;
import com.renvivex.swstclient.module.network.relay.NettyRelayServer;

import com.renvivex.swstclient.module.base.session.ServerSession;

import app.AppContext;
import connection.ControlConnection;
import transfer.FileClient;

/**
 * The app's network side: the command connection to the receiver, which is also the client's
 * session with it, the remote control's packet link, the file connections that receive what it
 * shares, and the remote desktop's video link with the relay that passes its video on.
 */
public class NetService {

    private final CommandConnector commandConnector = new CommandConnector(new MessageRouter());
    /**
     * Built on the command connector, so it must be declared after that field.
     */
    private final ControlConnection controlConnection = new ControlConnection(commandConnector);
    private final IRemoteDesktopConnector remoteDesktopConnector = new RemoteDesktopConnector();
    private final IRelayServer relayServer = new NettyRelayServer();

    public CommandConnector getCommandConnector() {
        return commandConnector;
    }

    /**
     * The receiver this connection is to.
     */
    public ServerSession getServerInfo() {
        // Reads the app-wide session; nothing is held here.
        return AppContext.getServerSession();
    }

    /**
     * A client that receives fileSize bytes from the receiver at ip:port into target (a content
     * Uri or a file path).
     */
    public FileClient createFileClient(String ip, int port, Object target, long fileSize) {
        // A new client on each call; the caller owns it.
        return new FileClient(ip, port, target, fileSize);
    }

    /**
     * Same object as getCommandConnector().
     */
    public CommandConnector getSession() {
        return commandConnector;
    }

    public ControlConnection getControlConnection() {
        return controlConnection;
    }

    public IRemoteDesktopConnector getRemoteDesktopConnector() {
        return remoteDesktopConnector;
    }

    public IRelayServer getRelayServer() {
        return relayServer;
    }

    /**
     * What is known of the connected receiver: its type and address.
     */
    public AppConfig getConnectedInfo() {
        // Returns the app-wide config singleton, shared with the rest of the app.
        return AppConfig.getInstance();
    }
}

package com.renvivex.swstclient.module.network.util;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * The port of the phone's local HTTP server: a port free when first asked for, kept for the
 * process so that the server and the requests naming it agree.
 */
public class ServerPortProvider {

    private static int port;

    public static synchronized int getPort() {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException("no free port for the HTTP server", e);
            }
        }
        return port;
    }
}

package com.renvivex.swstclient.module.base.api.network;

import payload.PayloadDataListener;

/**
 * The video link of the remote desktop: a connection to the address the receiver names, whose
 * frames go to the payload listener.
 */
public interface IRemoteDesktopConnector {

    /**
     * With observeConnectState, the connect result is announced (start or stop request).
     */
    void connectToServer(String host, int port, boolean observeConnectState);

    /**
     * shouldReleaseRelayServer also releases the server that passes this video on.
     */
    void disConnect(boolean shouldReleaseRelayServer);

    void setPayloadDataListener(PayloadDataListener listener);
}

package com.renvivex.swstclient.module.base.api.network;

import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * A server that passes the remote desktop's video on to other clients of the local network.
 */
public interface IRelayServer {

    void startServer();

    void releaseServer();

    /**
     * This is the port that other clients of the local network connect to.
     */
    int getServerPort();

    /**
     * A handler for the video link's pipeline that feeds what arrives to this server.
     */
    ChannelInboundHandlerAdapter getUpstreamReceiver();
}

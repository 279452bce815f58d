package connection;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.codec.CommandEncoder;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.network.CommandConnector;

import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

/**
 * The remote control's packet link: UDP to the port the receiver granted, on the host of the
 * command connection. Each message goes out as one datagram, framed as on the command connection.
 * A message sent while the link is down is dropped and logged.
 */
public class ControlConnection {

    private static final String TAG = "ControlConnection";

    private final CommandConnector commandConnector;
    private EventLoopGroup group;
    private volatile Channel channel;

    public ControlConnection(CommandConnector commandConnector) {
        this.commandConnector = commandConnector;
    }

    public synchronized void connect(int port) {
        // Any earlier link, and its event loop, is closed before a new one opens.
        disconnect();
        String host = commandConnector.getServerIp();
        group = new NioEventLoopGroup(1);
        try {
            // For UDP, connect only binds and fixes the remote address. Success does not mean the
            // receiver is listening.
            channel = new Bootstrap().group(group)
                    .channel(NioDatagramChannel.class)
                    .handler(new CommandEncoder())
                    .connect(host, port).syncUninterruptibly().channel();
            XLog.info(TAG, "control link to " + host + ":" + port);
        } catch (RuntimeException e) {
            XLog.errorWithThrowable(TAG, "control link to " + host + ":" + port + " failed", e);
            // After a failure the channel stays null and the thread is released, so later sends
            // are dropped.
            disconnect();
        }
    }

    public void send(Message message) {
        // The volatile field is read once, so a concurrent disconnect cannot null it between the
        // check and the write.
        Channel current = channel;
        if (current == null || !current.isActive()) {
            XLog.warn(TAG, "no control link, dropped " + message);
            return;
        }
        current.writeAndFlush(message);
    }

    public synchronized void disconnect() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
        if (group != null) {
            // No quiet period; the event loop gets at most one second to finish.
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            group = null;
        }
    }
}

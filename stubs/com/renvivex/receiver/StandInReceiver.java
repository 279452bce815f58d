// Stand-in for the receiver device (the big screen, which is not rebuilt): a small program that speaks the command protocol on loopback, answers from its command-line settings and logs what arrives.
package com.renvivex.receiver;

import com.bytello.libshareprotocol.proto.ShareProto;
import com.google.gson.Gson;
import com.renvivex.easiair.protocol.GsonProvider;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.ConnectRequest;
import com.renvivex.easiair.protocol.connect.ConnectResponse;
import com.renvivex.easiair.protocol.connect.FeatureStateMessage;
import com.renvivex.easiair.protocol.connect.FeatureStateQueryRequest;
import com.renvivex.easiair.protocol.connect.FullScreenMessage;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.easiair.protocol.connect.LockModeChangeMessage;
import com.renvivex.easiair.protocol.connect.LockState;
import com.renvivex.easiair.protocol.connect.ReportRequest;
import com.renvivex.easiair.protocol.connect.UndefinedMessage;
import com.renvivex.easiair.protocol.connect.WindowCount;
import com.renvivex.easiair.protocol.heartbeat.HeartBeatMessage;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.screen.DesireEncodeParams;
import com.renvivex.easiair.protocol.screen.MirrorStartStatisticsMessage;
import com.renvivex.easiair.protocol.screen.ScreenPreviewRequest;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.easiair.protocol.screen.ViewClientMessage;
import com.renvivex.easiair.protocol.sharedwebapp.StartAppMonitorResponse;
import com.renvivex.easiair.protocol.sharedwebapp.StopAppMonitorResponse;
import com.renvivex.easiair.protocol.sharedwebapp.WebAppListResponse;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Frames as CommandEncoder/CommandDecoder do on the new protocol (varint32 length, ShareMessage
 * protobuf, Message JSON as payload), with Netty's stock protobuf handlers, so it runs on a plain
 * JVM without the native log library the codec classes call.
 */
public class StandInReceiver {

    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_REFUSED = -1;

    /** The settings taken from the command line. */
    public static class Settings {
        public int port = 0;
        public String name = "Stand-in receiver";
        public int type = 1;
        /** Empty: any PIN is taken. */
        public String pin = "";
        public int width = 1920;
        public int height = 1080;
        public int[] functions = {3, 4, 6, 7, 8, 9, 11, 20, 21, 22};
        public int maxWindows = 4;
        public String version = "4.0.0";
        /** The answer to a screen-share request: accept, deny, out-of-range, not-active or fail. */
        public String screenShare = "accept";

        public static Settings parse(String[] args) {
            Settings settings = new Settings();
            for (int i = 0; i + 1 < args.length; i += 2) {
                String value = args[i + 1];
                switch (args[i]) {
                    case "--port": settings.port = Integer.parseInt(value); break;
                    case "--name": settings.name = value; break;
                    case "--type": settings.type = Integer.parseInt(value); break;
                    case "--pin": settings.pin = value; break;
                    case "--width": settings.width = Integer.parseInt(value); break;
                    case "--height": settings.height = Integer.parseInt(value); break;
                    case "--functions": settings.functions = parseInts(value); break;
                    case "--max-windows": settings.maxWindows = Integer.parseInt(value); break;
                    case "--version": settings.version = value; break;
                    case "--screen-share": settings.screenShare = value; break;
                    default: throw new IllegalArgumentException("unknown option " + args[i]);
                }
            }
            return settings;
        }

        private static int[] parseInts(String list) {
            return list.isEmpty() ? new int[0]
                    : Arrays.stream(list.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
        }
    }

    private final Settings settings;
    private final Gson gson = GsonProvider.INSTANCE.provide();
    /** Feature switches keyed by command type; every supported type starts switched on. */
    private final Map<Integer, Boolean> featureStates = new TreeMap<>();
    private final ChannelGroup clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final List<Message> received = new CopyOnWriteArrayList<>();
    private EventLoopGroup group;
    private Channel serverChannel;
    private boolean lockMode;

    public StandInReceiver(Settings settings) {
        this.settings = settings;
        for (int function : settings.functions) {
            featureStates.put(function, true);
        }
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) and returns the port bound. */
    public int start(int port) throws InterruptedException {
        group = new NioEventLoopGroup(2);
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new ProtobufVarint32FrameDecoder(),
                                new ProtobufDecoder(ShareProto.ShareMessage.getDefaultInstance()),
                                new ProtobufVarint32LengthFieldPrepender(),
                                new ProtobufEncoder(),
                                new MessageEncoder(),
                                new Handler());
                    }
                })
                .bind("127.0.0.1", port).sync().channel();
        int bound = ((InetSocketAddress) serverChannel.localAddress()).getPort();
        startStreamServer();
        log("listening on 127.0.0.1:" + bound + " as '" + settings.name + "' type " + settings.type
                + ", screen " + settings.width + "x" + settings.height + ", functions "
                + Arrays.toString(settings.functions) + ", max windows " + settings.maxWindows
                + (settings.pin.isEmpty() ? ", no PIN" : ", PIN " + settings.pin));
        return bound;
    }

    public void stop() {
        if (streamChannel != null) {
            streamChannel.close().syncUninterruptibly();
        }
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
        }
        clients.close().syncUninterruptibly();
        if (group != null) {
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

    /** Sends a receiver-side message to every connected client. */
    public void push(Message message) {
        log("push " + describe(message));
        clients.writeAndFlush(message);
    }

    /** Every message received so far, in order. */
    public List<Message> getReceived() {
        return received;
    }

    private void onMessage(Channel channel, Message message) {
        int type = message.getCommandType() & 0xff;
        int id = message.getCommandId() & 0xff;
        if (type == ProtocolConstant.HeartBeat.COMMAND_TYPE_HEARTBEAT) {
            reply(channel, new HeartBeatMessage(), type, ProtocolConstant.HeartBeat.COMMAND_ID_HEARTBEAT);
        } else if (type == ProtocolConstant.Connect.COMMAND_TYPE_CONNECT) {
            onConnectMessage(channel, id, message);
        } else if (type == ProtocolConstant.BytelloCast.COMMAND_TYPE_BYTELLO_CAST) {
            onScreenMessage(channel, id, message);
        } else if (type == ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP) {
            onSharedWebAppMessage(channel, id);
        }
    }

    private void onConnectMessage(Channel channel, int id, Message message) {
        switch (id) {
            case ProtocolConstant.Connect.COMMAND_ID_C2R_CONNECT_REQUEST:
                onConnectRequest(channel, (ConnectRequest) message);
                break;
            case ProtocolConstant.Connect.COMMAND_ID_C2R_REQUEST_FULL_SCREEN:
                FullScreenMessage state = new FullScreenMessage();
                state.setFullScreen(((FullScreenMessage) message).getFullScreen());
                reply(channel, state, 1, ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_FULL_SCREEN_STATE);
                reply(channel, windowCount(clients.size()), 1, ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_WINDOW_COUNT);
                break;
            case ProtocolConstant.Connect.COMMAND_ID_C2R_CONTROL_LOCK_STATE:
                lockMode = ((LockModeChangeMessage) message).getLockMode();
                push(header(lockModeMessage(lockMode), 1, ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_LOCK_STATE));
                break;
            case ProtocolConstant.Connect.COMMAND_ID_C2R_QUERY_FEATURE_STATE:
                int[] types = ((FeatureStateQueryRequest) message).getFeatureTypes();
                reply(channel, featureStateMessage(types), 1, ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_FEATURE_STATE);
                break;
            case ProtocolConstant.Connect.COMMAND_ID_C2R_ADMIN_CONTROL_MESSAGE:
                reply(channel, report((BaseGranted) message), 1, ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_DEVICE_STATE);
                break;
            default:
                break;
        }
    }

    private void onConnectRequest(Channel channel, ConnectRequest request) {
        ConnectResponse response = new ConnectResponse();
        if (!settings.pin.isEmpty() && !settings.pin.equals(request.getPinCode())) {
            response.setResultType(RESULT_REFUSED);
            response.setFailReason("Wrong PIN");
        } else if (clients.size() > settings.maxWindows) {
            response.setResultType(RESULT_REFUSED);
            response.setFailReason("The receiver already shows " + settings.maxWindows + " windows");
        } else {
            response.setResultType(RESULT_SUCCESS);
            response.setReceiverType(settings.type);
            response.setReceiverVersion(settings.version);
            response.setReceiverName(settings.name);
            response.setInSameNetwork(true);
            response.setFunctions(settings.functions);
            response.setTouchable(true);
            response.setDeviceUuid(UUID.nameUUIDFromBytes(settings.name.getBytes(StandardCharsets.UTF_8)).toString());
            response.setMaxWindowCount(settings.maxWindows);
        }
        reply(channel, response, 1, ProtocolConstant.Connect.COMMAND_ID_R2C_CONNECT_RESPONSE);
        if (response.getResultType() == RESULT_SUCCESS) {
            push(header(windowCount(clients.size()), 1, ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_WINDOW_COUNT));
        }
    }

    private void onSharedWebAppMessage(Channel channel, int id) {
        switch (id) {
            case ProtocolConstant.SharedWebApp.COMMAND_ID_C2R_QUERY_APP_LIST:
                WebAppListResponse list = new WebAppListResponse();
                list.setApps(new ArrayList<>());
                list.setResultType(RESULT_SUCCESS);
                reply(channel, list, 22, ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_APP_LIST_RESPONSE);
                break;
            case ProtocolConstant.SharedWebApp.COMMAND_ID_C2R_START_APP_MONITOR:
                StartAppMonitorResponse started = new StartAppMonitorResponse();
                started.setResultType(RESULT_SUCCESS);
                reply(channel, started, 22, ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_RESPONSE_START_MONITOR);
                break;
            case ProtocolConstant.SharedWebApp.COMMAND_ID_C2R_STOP_APP_MONITOR:
                StopAppMonitorResponse stopped = new StopAppMonitorResponse();
                stopped.setResultType(RESULT_SUCCESS);
                reply(channel, stopped, 22, ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_RESPONSE_STOP_MONITOR);
                break;
            default:
                break;
        }
    }

    /** A device stays connected unless its grant carries state 19 (disconnect) or 20 (all). */
    private ReportRequest report(BaseGranted granted) {
        ReportRequest report = new ReportRequest();
        report.setIdentity(granted.getIdentity());
        report.setName(granted.getName());
        report.setType(granted.getType());
        report.setProtoVersion(granted.getProtoVersion());
        report.setFunctions(granted.getFunctions());
        boolean connected = true;
        if (granted.getFunctions() != null) {
            for (Function function : granted.getFunctions()) {
                if (function.getState() == 19 || function.getState() == 20) {
                    connected = false;
                }
            }
        }
        report.setConnected(connected);
        return report;
    }

    private FeatureStateMessage featureStateMessage(int[] types) {
        FeatureStateMessage message = new FeatureStateMessage();
        synchronized (featureStates) {
            if (types == null) {
                message.setFeatureStates(new TreeMap<>(featureStates));
            } else {
                for (int type : types) {
                    message.setFeatureEnabled(type, Boolean.TRUE.equals(featureStates.get(type)));
                }
            }
        }
        return message;
    }

    private static WindowCount windowCount(int count) {
        WindowCount message = new WindowCount();
        message.setNumOfWindows(count);
        return message;
    }

    private static LockModeChangeMessage lockModeMessage(boolean lockMode) {
        LockModeChangeMessage message = new LockModeChangeMessage();
        message.setLockMode(lockMode);
        return message;
    }

    private static <T extends Message> T header(T message, int type, int id) {
        message.setCommandType((byte) type);
        message.setCommandId((byte) id);
        return message;
    }

    private void reply(Channel channel, Message message, int type, int id) {
        header(message, type, id);
        log("send " + describe(message));
        channel.writeAndFlush(message);
    }

    /** Runs one stdin command; returns false for an unknown one. */
    public boolean command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "feature":
                synchronized (featureStates) {
                    featureStates.put(Integer.parseInt(words[1]), "1".equals(words[2]));
                }
                push(header(featureStateMessage(null), 1, ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_FEATURE_STATE));
                return true;
            case "lock":
                LockState lockState = new LockState();
                lockState.setWindowsLocked(Integer.parseInt(words[1]));
                push(header(lockState, 1, ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_SCREEN_LOCK_STATE));
                return true;
            case "lockmode":
                lockMode = "1".equals(words[1]);
                push(header(lockModeMessage(lockMode), 1, ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_LOCK_STATE));
                return true;
            case "windows":
                push(header(windowCount(Integer.parseInt(words[1])), 1, ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_WINDOW_COUNT));
                return true;
            case "msg":
                UndefinedMessage text = new UndefinedMessage();
                text.setMessage(line.trim().substring(3).trim());
                push(header(text, 1, ProtocolConstant.Connect.COMMAND_ID_R2C_REPORT_MESSAGE));
                return true;
            case "disconnect":
                push(header(new Message(), 1, ProtocolConstant.Connect.COMMAND_ID_R2C_DISCONNECT));
                clients.close();
                return true;
            default:
                return screenCommand(words);
        }
    }

    // ---- Screen sharing (type 6) and the stream channel ----

    /** What arrived on the stream channel. */
    public static class StreamStats {
        public volatile int mode = -1;
        public volatile boolean open;
        public volatile int configs;
        public volatile int frames;
        public volatile long frameBytes;
        public volatile int audioFrames;
    }

    private final StreamStats streamStats = new StreamStats();
    private Channel streamChannel;
    private int streamPort;
    private long screenRequestTime;

    public StreamStats getStreamStats() {
        return streamStats;
    }

    /** The stream channel listens on its own free port of 127.0.0.1. */
    private void startStreamServer() throws InterruptedException {
        streamChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(8 << 20, 1, 4), new StreamHandler());
                    }
                })
                .bind("127.0.0.1", 0).sync().channel();
        streamPort = ((InetSocketAddress) streamChannel.localAddress()).getPort();
        log("stream channel on 127.0.0.1:" + streamPort);
    }

    private void onScreenMessage(Channel channel, int id, Message message) {
        switch (id) {
            case ProtocolConstant.BytelloCast.COMMAND_ID_C2R_REQUEST_CAST:
                screenRequestTime = System.currentTimeMillis();
                reply(channel, screenShareResponse(), 6, ProtocolConstant.BytelloCast.COMMAND_ID_R2C_RESPONSE_CAST);
                break;
            case ProtocolConstant.BytelloCast.COMMAND_ID_C2R_STOP_CAST:
                log("screen share stopped by the client after " + streamStats.frames + " frames");
                break;
            default:
                break;
        }
    }

    private ScreenShareResponse screenShareResponse() {
        ScreenShareResponse response = new ScreenShareResponse();
        switch (settings.screenShare) {
            case "accept":
                response.setResultType(RESULT_SUCCESS);
                response.setVideoPort(streamPort);
                response.setWidth(settings.width);
                response.setHeight(settings.height);
                break;
            case "deny":
                response.setResultType(-100);
                response.setFailReason("The receiver declined");
                break;
            case "out-of-range":
                response.setResultType(-101);
                response.setFailReason("The receiver shows " + settings.maxWindows + " windows already");
                break;
            case "not-active":
                response.setResultType(-102);
                response.setFailReason("The receiver is not active");
                break;
            default:
                response.setResultType(RESULT_REFUSED);
                response.setFailReason("The receiver could not start the stream");
                break;
        }
        return response;
    }

    /** Stdin commands of screen sharing; false for an unknown one. */
    private boolean screenCommand(String[] words) {
        int type = ProtocolConstant.BytelloCast.COMMAND_TYPE_BYTELLO_CAST;
        switch (words[0]) {
            case "askscreen":
                push(header(new ViewClientMessage(), type, ProtocolConstant.BytelloCast.COMMAND_ID_R2C_INVITE_CLIENT_CAST));
                return true;
            case "keyframe":
                push(header(new Message(), type, ProtocolConstant.BytelloCast.COMMAND_ID_R2C_REQUEST_KEY_FRAME));
                return true;
            case "encode": {
                String[] size = words[1].split("x");
                DesireEncodeParams params = new DesireEncodeParams();
                params.setWidth(Integer.parseInt(size[0]));
                params.setHeight(Integer.parseInt(size[1]));
                params.setNeedRestart(words.length > 2 && "restart".equals(words[2]));
                push(header(params, type, ProtocolConstant.BytelloCast.COMMAND_ID_R2C_CHANGE_PARAMETERS));
                return true;
            }
            case "bitrate": {
                DesireEncodeParams params = new DesireEncodeParams();
                params.setBitrateFactor(Float.parseFloat(words[1]));
                push(header(params, type, ProtocolConstant.BytelloCast.COMMAND_ID_R2C_CHANGE_PARAMETERS));
                return true;
            }
            case "bitratebps": {
                DesireEncodeParams params = new DesireEncodeParams();
                params.setBitrate(Integer.parseInt(words[1]));
                push(header(params, type, ProtocolConstant.BytelloCast.COMMAND_ID_R2C_CHANGE_PARAMETERS));
                return true;
            }
            case "dropframe": {
                DesireEncodeParams params = new DesireEncodeParams();
                params.setDropFrameMs(Integer.parseInt(words[1]));
                push(header(params, type, ProtocolConstant.BytelloCast.COMMAND_ID_R2C_CHANGE_PARAMETERS));
                return true;
            }
            case "stopcast": {
                CloseBaseResponse close = new CloseBaseResponse();
                close.setType(Integer.parseInt(words[1]));
                push(header(close, type, ProtocolConstant.BytelloCast.COMMAND_ID_R2C_STOP_CAST));
                return true;
            }
            case "preview": {
                String[] size = words[1].split("x");
                ScreenPreviewRequest request = new ScreenPreviewRequest();
                request.setPort(streamPort);
                request.setWidth(Integer.parseInt(size[0]));
                request.setHeight(Integer.parseInt(size[1]));
                push(header(request, type, ProtocolConstant.BytelloCast.COMMAND_ID_R2C_REQUEST_PREVIEW));
                return true;
            }
            case "exitpreview":
                push(header(new Message(), type, ProtocolConstant.BytelloCast.COMMAND_ID_R2C_EXIT_PREVIEW));
                return true;
            default:
                return false;
        }
    }

    /** Reads the stream packets (kind, length, bytes) and logs what arrives. */
    private class StreamHandler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf packet) {
            int kind = packet.readByte();
            int length = packet.readInt();
            switch (kind) {
                case 0:
                    streamStats.mode = packet.readByte();
                    streamStats.open = true;
                    log("stream opened, mode " + streamStats.mode);
                    break;
                case 1:
                    streamStats.configs++;
                    log("stream config " + length + " bytes (" + streamStats.configs + " so far)");
                    break;
                case 2:
                    if (++streamStats.frames == 1 && streamStats.mode == 1) {
                        MirrorStartStatisticsMessage statistics = new MirrorStartStatisticsMessage();
                        statistics.setFirstFrameCost(System.currentTimeMillis() - screenRequestTime);
                        push(header(statistics, 6, ProtocolConstant.BytelloCast.COMMAND_ID_R2C_RESPONSE_STATISTICS));
                    }
                    streamStats.frameBytes += length;
                    if (streamStats.frames % 30 == 1) {
                        log("stream frame " + streamStats.frames + ": " + length + " bytes, " + streamStats.frameBytes + " in all");
                    }
                    break;
                default:
                    streamStats.audioFrames++;
                    break;
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            streamStats.open = false;
            log("stream closed after " + streamStats.configs + " configs, " + streamStats.frames + " frames ("
                    + streamStats.frameBytes + " bytes), " + streamStats.audioFrames + " audio frames");
        }
    }


    private String describe(Message message) {
        return "(" + (message.getCommandType() & 0xff) + "," + (message.getCommandId() & 0xff) + ") "
                + message.getClass().getSimpleName() + " " + gson.toJson(message);
    }

    private static void log(String text) {
        System.out.println("[receiver] " + text);
    }

    /** Builds the ShareMessage frame for a Message, as CommandEncoder does. */
    private class MessageEncoder extends MessageToMessageEncoder<Message> {
        @Override
        protected void encode(ChannelHandlerContext ctx, Message message, List<Object> out) {
            message.setTimestamp(System.currentTimeMillis());
            out.add(ShareProto.ShareMessage.newBuilder().setCommandType(message.getCommandType())
                    .setCommandId(message.getCommandId()).setTimestamp(message.getTimestamp())
                    .setVersion(message.getVersion()).setSequence(message.getSequence())
                    .setPayload(gson.toJson(message)).build());
        }
    }

    /** Turns each ShareMessage into the Message class routed for its type and id. */
    private class Handler extends SimpleChannelInboundHandler<ShareProto.ShareMessage> {
        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            clients.add(ctx.channel());
            log("client connected " + ctx.channel().remoteAddress());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            log("client gone " + ctx.channel().remoteAddress());
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ShareProto.ShareMessage frame) {
            Class<?> type;
            try {
                type = ProtocolConstant.getClass(frame.getCommandType(), frame.getCommandId());
            } catch (IllegalArgumentException e) {
                type = Message.class;
            }
            String payload = frame.getPayload().isEmpty() ? "{}" : frame.getPayload();
            Message message = (Message) gson.fromJson(payload, type);
            message.setCommandType((byte) frame.getCommandType());
            message.setCommandId((byte) frame.getCommandId());
            message.setVersion((byte) frame.getVersion());
            message.setSequence(frame.getSequence());
            message.setTimestamp(frame.getTimestamp());
            received.add(message);
            log("recv " + describe(message));
            onMessage(ctx.channel(), message);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log("error from " + ctx.channel().remoteAddress() + ": " + cause);
            ctx.close();
        }
    }

    /**
     * Options: --port --name --type --pin --width --height --functions (comma list of command
     * types) --max-windows --version --screen-share (accept, deny, out-of-range, not-active,
     * fail). Stdin: feature TYPE 0|1, lock 0|1, lockmode 0|1, windows N, msg TEXT, disconnect,
     * askscreen, keyframe, encode WxH [restart], bitrate FACTOR, bitratebps N, dropframe MS,
     * stopcast TYPE, preview WxH, exitpreview, quit.
     */
    public static void main(String[] args) throws Exception {
        Settings settings = Settings.parse(args);
        StandInReceiver receiver = new StandInReceiver(settings);
        receiver.start(settings.port);
        Runtime.getRuntime().addShutdownHook(new Thread(receiver::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if ("quit".equals(line.trim())) {
                System.exit(0);
            }
            try {
                if (!receiver.command(line)) {
                    log("unknown command: " + line);
                }
            } catch (RuntimeException e) {
                log("bad command '" + line + "': " + e);
            }
        }
        // Stdin closed (for example when started in the background): keep serving until killed.
        receiver.serverChannel.closeFuture().sync();
    }
}

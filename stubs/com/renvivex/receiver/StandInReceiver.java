// Stand-in for the receiver device (the big screen, which is not rebuilt): a small program that speaks the command protocol on loopback, answers from its command-line settings and logs what arrives.
package com.renvivex.receiver;

import com.bytello.libshareprotocol.proto.ShareProto;
import com.google.gson.Gson;
import com.renvivex.easiair.protocol.GsonProvider;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.easiair.protocol.connect.FlexibleMessage;
import com.renvivex.easiair.protocol.file.FileTransferMessage;
import com.renvivex.easiair.protocol.file.FileUploadRequest;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.image.ImageLoadResponse;
import com.renvivex.easiair.protocol.image.ImageRotateBase;
import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.easiair.protocol.image.ImageShowRequest;
import com.renvivex.easiair.protocol.media.MediaIdentify;
import com.renvivex.easiair.protocol.media.MediaPlayTime;
import com.renvivex.easiair.protocol.media.MediaProgress;
import com.renvivex.easiair.protocol.media.MediaTransformRequest;
import com.renvivex.easiair.protocol.media.MediaVolumn;
import com.google.gson.JsonObject;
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
import com.renvivex.easiair.protocol.sharedwebapp.AppSessionStartedNotification;
import com.renvivex.easiair.protocol.sharedwebapp.AppSessionStoppedNotification;
import com.renvivex.easiair.protocol.codec.CodecUtils;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlResponse;
import com.renvivex.easiair.protocol.remotecontrol.ScreenControlResponse;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyCode;
import com.renvivex.easiair.protocol.remotedesktop.CastStartRequest;
import com.renvivex.easiair.protocol.remotedesktop.MarkModeMessage;
import com.renvivex.easiair.protocol.remotedesktop.MarkStateMessage;
import com.renvivex.easiair.protocol.remotedesktop.RedirectMessage;
import com.renvivex.easiair.protocol.remotedesktop.RemoteDesktopRequest;
import com.renvivex.easiair.protocol.remotedesktop.RemoteDesktopResponse;
import com.renvivex.easiair.protocol.screen.DesireEncodeParams;
import com.renvivex.easiair.protocol.screen.MirrorStartStatisticsMessage;
import com.renvivex.easiair.protocol.screen.ScreenPreviewRequest;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.easiair.protocol.screen.ScreenShareWindowDirection;
import com.renvivex.easiair.protocol.WindowSize;
import com.renvivex.easiair.protocol.screen.ViewClientMessage;
import com.renvivex.easiair.protocol.sharedwebapp.StartAppMonitorResponse;
import com.renvivex.easiair.protocol.sharedwebapp.StopAppMonitorResponse;
import com.renvivex.easiair.protocol.sharedwebapp.WebAppInfoDTO;
import com.renvivex.easiair.protocol.sharedwebapp.WebAppListResponse;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ConcurrentHashMap;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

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
        /** Milliseconds each heartbeat reply is held back, as on a slow network. */
        public int heartbeatDelay = 0;
        /** Sells functions one by one: the client asks a licence for those not in --functions. */
        public boolean licenseRequired = false;
        /** Worked by touch (the client then offers no remote controller or desktop). */
        public boolean touchable = true;
        /** The shared web apps it lists, each "id" or "id:name". */
        public String[] webApps = {};
        /** How a document upload request is answered: accept (then fetch it), deny or fail. */
        public String upload = "accept";
        /** The size of each Range request when fetching an uploaded document. */
        public int rangeSize = 65536;
        /** Remote control: the UDP port granted (0: a free one), the answer, touch state, keys. */
        public int controlPort = 0;
        public String control = "grant";
        public int touchState = 1;
        public int[] supportKeys = {3, 4, 187};
        /** How a media play request is answered: play (fetch it, then report play time) or refuse. */
        public String media = "play";
        /** How a photo show request is answered: show (fetch it, then report it loaded) or refuse. */
        public String image = "show";
        /** How often, in milliseconds, the play time is reported; each report advances it as much. */
        public int playTick = 1000;
        /** The answer to a screen-share request: accept, deny, out-of-range, not-active or fail. */
        public String screenShare = "accept";
        /** The answer to a camera-stream request, in the same words as --screen-share. */
        public String camera = "accept";
        /**
         * Remote desktop: the answer (grant, deny, out-of-limitation, fail, or a failure reason),
         * the video port (0: a free one), the video address named in the answer (empty: the
         * client uses the receiver's), the stream's frames per second, and the protocol version
         * stamped on every message sent (the client takes it as the receiver's protocol; below 72
         * a client asks for the desktop without offering a relay), and the answer to a request
         * for screen control from the desktop's tool column (grant or deny).
         */
        public String desktop = "grant";
        public int videoPort = 0;
        public String videoIp = "";
        public int videoFps = 10;
        public int protocol = ProtocolConstant.PROTOCOL_VERSION;
        public String screenControl = "grant";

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
                    case "--heartbeat-delay": settings.heartbeatDelay = Integer.parseInt(value); break;
                    case "--license-required": settings.licenseRequired = "1".equals(value); break;
                    case "--touchable": settings.touchable = "1".equals(value); break;
                    case "--webapps": settings.webApps = value.isEmpty() ? new String[0] : value.split(","); break;
                    case "--upload": settings.upload = value; break;
                    case "--range-size": settings.rangeSize = Integer.parseInt(value); break;
                    case "--control-port": settings.controlPort = Integer.parseInt(value); break;
                    case "--control": settings.control = value; break;
                    case "--touch-state": settings.touchState = Integer.parseInt(value); break;
                    case "--support-keys": settings.supportKeys = parseInts(value); break;
                    case "--media": settings.media = value; break;
                    case "--image": settings.image = value; break;
                    case "--play-tick": settings.playTick = Integer.parseInt(value); break;
                    case "--screen-share": settings.screenShare = value; break;
                    case "--camera": settings.camera = value; break;
                    case "--desktop": settings.desktop = value; break;
                    case "--video-port": settings.videoPort = Integer.parseInt(value); break;
                    case "--video-ip": settings.videoIp = value; break;
                    case "--video-fps": settings.videoFps = Integer.parseInt(value); break;
                    case "--protocol": settings.protocol = Integer.parseInt(value); break;
                    case "--screen-control": settings.screenControl = value; break;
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
    private Channel controlChannel;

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
        if (controlChannel != null) {
            controlChannel.close().syncUninterruptibly();
        }
        stopDesktop();
        stopPlaying();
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
            onHeartbeatMessage(channel);
        } else if (type == ProtocolConstant.Connect.COMMAND_TYPE_CONNECT) {
            onConnectMessage(channel, id, message);
        } else if (type == ProtocolConstant.BytelloCast.COMMAND_TYPE_BYTELLO_CAST) {
            onScreenMessage(channel, id, message);
        } else if (type == ProtocolConstant.CameraCast.COMMAND_TYPE_CAMERA_CAST) {
            onCameraMessage(channel, id, message);
        } else if (type == ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP) {
            onSharedWebAppMessage(channel, id);
        } else if (type == ProtocolConstant.FileTransfer.COMMAND_TYPE_FILE_TRANSFER) {
            onFileTransferMessage(channel, id, message);
        } else if (type == ProtocolConstant.RemoteControl.COMMAND_TYPE_REMOTE_CONTROL) {
            onRemoteControlMessage(channel, id);
            onScreenControlRequest(channel, id);
        } else if (type == ProtocolConstant.RemoteDesktop.COMMAND_TYPE_REMOTE_DESKTOP) {
            onRemoteDesktopMessage(channel, id, message);
        } else if (type == ProtocolConstant.VideoCast.COMMAND_TYPE_MEDIA_CAST) {
            onMediaMessage(channel, id, message);
        } else if (type == ProtocolConstant.ImageCast.COMMAND_TYPE_IMAGE_CAST) {
            onImageMessage(channel, id, message);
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

    private void onHeartbeatMessage(Channel channel) {
        channel.eventLoop().schedule(() -> reply(channel, new HeartBeatMessage(),
                ProtocolConstant.HeartBeat.COMMAND_TYPE_HEARTBEAT, ProtocolConstant.HeartBeat.COMMAND_ID_HEARTBEAT),
                settings.heartbeatDelay, TimeUnit.MILLISECONDS);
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
            response.setTouchable(settings.touchable);
            response.setSupportIndividualPurchase(settings.licenseRequired);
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
                reply(channel, webAppList(), 22, ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_APP_LIST_RESPONSE);
                break;
            case ProtocolConstant.SharedWebApp.COMMAND_ID_C2R_START_APP_MONITOR:
                StartAppMonitorResponse started = new StartAppMonitorResponse();
                started.setResultType(RESULT_SUCCESS);
                reply(channel, started, 22, ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_RESPONSE_START_MONITOR);
                // A monitoring client is told the apps at once, and their sessions as they come.
                reply(channel, webAppList(), 22, ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_APP_LIST_RESPONSE);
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

    // Shared web apps: the list from --webapps (or the webapps command), sessions from the session command.

    /** appId -> the id of its running session. */
    private final Map<String, String> webAppSessions = new ConcurrentHashMap<>();
    private int sessionCount;

    /** Apps named "id" have no name of their own: the client looks up their name key. */
    private WebAppListResponse webAppList() {
        List<WebAppInfoDTO> apps = new ArrayList<>();
        for (String spec : settings.webApps) {
            String[] parts = spec.split(":", 2);
            WebAppInfoDTO app = new WebAppInfoDTO();
            app.setAppId(parts[0]);
            app.setAppName(parts.length > 1 ? parts[1] : null);
            app.setAppNameKey("webapp." + parts[0] + ".name");
            app.setEntryUrl(webAppUrl(parts[0]));
            apps.add(app);
        }
        WebAppListResponse list = new WebAppListResponse();
        list.setApps(apps);
        list.setResultType(RESULT_SUCCESS);
        return list;
    }

    private static String webAppUrl(String appId) {
        return "http://127.0.0.1/webapps/" + appId;
    }

    /** session start ID [auto] | session stop ID */
    private boolean webAppSessionCommand(String[] words) {
        String appId = words[2];
        if ("start".equals(words[1])) {
            String sessionId = appId + "-" + (++sessionCount);
            webAppSessions.put(appId, sessionId);
            AppSessionStartedNotification started = new AppSessionStartedNotification();
            started.setAppId(appId);
            started.setSessionId(sessionId);
            started.setAppName(appId);
            started.setUrl(webAppUrl(appId) + "?session=" + sessionId);
            started.setStartTime(System.currentTimeMillis());
            started.setMultiClientSupported(true);
            started.setAutoStartAppOnSessionStart(words.length > 3 && "auto".equals(words[3]));
            push(header(started, 22, ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_APP_SESSION_STARTED));
            return true;
        } else if ("stop".equals(words[1]) && webAppSessions.containsKey(appId)) {
            AppSessionStoppedNotification stopped = new AppSessionStoppedNotification();
            stopped.setAppId(appId);
            stopped.setSessionId(webAppSessions.remove(appId));
            push(header(stopped, 22, ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_APP_SESSION_STOPPED));
            return true;
        }
        return false;
    }

    /**
     * Remote control: a request is answered from the settings (grant, deny, out-of-range, fail);
     * a grant opens the UDP control port. Text, backspace and stop are only logged.
     */
    private void onRemoteControlMessage(Channel channel, int id) {
        if (id != ProtocolConstant.RemoteControl.COMMAND_ID_C2R_REQUEST_REMOTE_CONTROL) {
            return;
        }
        RemoteControlResponse response = new RemoteControlResponse();
        switch (settings.control) {
            case "grant":
                response.setResultType(RESULT_SUCCESS);
                response.setPort(openControlPort());
                break;
            case "deny": response.setResultType(-102); break;
            case "out-of-range": response.setResultType(-101); break;
            case "fail": response.setResultType(-100); break;
            default: response.setResultType(RESULT_REFUSED); response.setFailReason(settings.control); break;
        }
        response.setTouchState(settings.touchState);
        reply(channel, response, 3, ProtocolConstant.RemoteControl.COMMAND_ID_R2C_RESPONSE_REMOTE_CONTROL);
    }

    /** Binds the UDP control port once; each datagram is one frame as on the command port. */
    private synchronized int openControlPort() {
        if (controlChannel == null) {
            controlChannel = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                    .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                        @Override
                        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {
                            int length = CodecUtils.readRawVarint32(packet.content());
                            byte[] bytes = new byte[length];
                            packet.content().readBytes(bytes);
                            ShareProto.ShareMessage frame = ShareProto.ShareMessage.parseFrom(bytes);
                            Class<?> type;
                            try {
                                type = ProtocolConstant.getClass(frame.getCommandType(), frame.getCommandId());
                            } catch (IllegalArgumentException e) {
                                type = Message.class;
                            }
                            Message message = (Message) gson.fromJson(frame.getPayload(), type);
                            message.setCommandType((byte) frame.getCommandType());
                            message.setCommandId((byte) frame.getCommandId());
                            message.setSequence(frame.getSequence());
                            received.add(message);
                            log("udp recv " + describe(message));
                            onControlPacket(message);
                        }
                    })
                    .bind("127.0.0.1", settings.controlPort).syncUninterruptibly().channel();
            log("control port " + ((InetSocketAddress) controlChannel.localAddress()).getPort());
        }
        return ((InetSocketAddress) controlChannel.localAddress()).getPort();
    }

    private static ScreenControlResponse screenControl(boolean allowed, int[] keys) {
        ScreenControlResponse response = new ScreenControlResponse();
        response.setResultType(allowed ? RESULT_SUCCESS : RESULT_REFUSED);
        ScreenControlResponse.SupportKey[] supportKeys = new ScreenControlResponse.SupportKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            supportKeys[i] = new ScreenControlResponse.SupportKey();
            supportKeys[i].setKeyCode(keys[i]);
            supportKeys[i].setKeyDesc("key " + keys[i]);
        }
        response.setSupportKeys(allowed ? supportKeys : null);
        return response;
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
            case "webapps":
                settings.webApps = words.length > 1 ? words[1].split(",") : new String[0];
                push(header(webAppList(), 22, ProtocolConstant.SharedWebApp.COMMAND_ID_R2C_APP_LIST_RESPONSE));
                return true;
            case "session":
                return webAppSessionCommand(line.trim().split("\\s+"));
            case "offer":
                offerFile(words[1], words.length > 2 && "photo".equals(words[2]) ? 101 : 102);
                return true;
            case "withdraw":
                withdrawOffer();
                return true;
            case "upload":
                settings.upload = words[1];
                return true;
            case "touch":
                push(header(screenControl("1".equals(words[1]), settings.supportKeys), 3,
                        ProtocolConstant.RemoteControl.COMMAND_ID_R2C_RESPONSE_SCREEN_CONTROL));
                return true;
            case "control":
                settings.control = words[1];
                return true;
            case "endcontrol":
                CloseBaseResponse end = new CloseBaseResponse();
                end.setType(Integer.parseInt(words[1]));
                push(header(end, 3, ProtocolConstant.RemoteControl.COMMAND_ID_R2C_EXIT_REMOTE_CONTROL));
                return true;
            case "mediaexit":
                stopPlaying();
                push(header(closeResponse(words.length > 1 ? Integer.parseInt(words[1]) : 2), 8,
                        ProtocolConstant.VideoCast.COMMAND_ID_R2C_EXIT_MEDIA_PLAY));
                return true;
            case "mediaerror":
                stopPlaying();
                push(header(new MediaIdentify(), 8, ProtocolConstant.VideoCast.COMMAND_ID_R2C_PLAY_ERROR));
                return true;
            case "imageexit":
                push(header(closeResponse(words.length > 1 ? Integer.parseInt(words[1]) : 2), 9,
                        ProtocolConstant.ImageCast.COMMAND_ID_R2C_EXIT_IMAGE_CAST));
                return true;
            case "mark":
            case "markmode":
            case "enddesktop":
            case "redirect":
                return onDesktopCommand(words);
            case "disconnect":
                push(header(new Message(), 1, ProtocolConstant.Connect.COMMAND_ID_R2C_DISCONNECT));
                clients.close();
                return true;
            default:
                return screenCommand(words) || cameraCommand(words);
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
                reply(channel, screenShareResponse(settings.screenShare), 6, ProtocolConstant.BytelloCast.COMMAND_ID_R2C_RESPONSE_CAST);
                break;
            case ProtocolConstant.BytelloCast.COMMAND_ID_C2R_STOP_CAST:
                log("screen share stopped by the client after " + streamStats.frames + " frames");
                break;
            default:
                break;
        }
    }

    private ScreenShareResponse screenShareResponse(String answer) {
        ScreenShareResponse response = new ScreenShareResponse();
        switch (answer) {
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

    // ---- Camera stream (type 7): answered like a screen share, streamed on the same channel ----

    private void onCameraMessage(Channel channel, int id, Message message) {
        switch (id) {
            case ProtocolConstant.CameraCast.COMMAND_ID_C2R_REQUEST_CAMERA_CAST:
                reply(channel, screenShareResponse(settings.camera), 7, ProtocolConstant.CameraCast.COMMAND_ID_R2C_RESPONSE_CAMERA_CAST);
                break;
            case ProtocolConstant.CameraCast.COMMAND_ID_C2R_STOP_CAMERA_CAST:
                log("camera stream stopped by the client after " + streamStats.frames + " frames");
                break;
            case ProtocolConstant.CameraCast.COMMAND_ID_C2R_CHANGE_ORIENTATION:
                log("camera direction " + ((ScreenShareWindowDirection) message).getDirection());
                break;
            default:
                break;
        }
    }

    /** Stdin commands of the camera stream; false for an unknown one. */
    private boolean cameraCommand(String[] words) {
        int type = ProtocolConstant.CameraCast.COMMAND_TYPE_CAMERA_CAST;
        switch (words[0]) {
            case "camerakey":
                push(header(new Message(), type, ProtocolConstant.CameraCast.COMMAND_ID_R2C_REQUEST_KEY_FRAME));
                return true;
            case "cameraresize": {
                String[] size = words[1].split("x");
                WindowSize windowSize = new WindowSize();
                windowSize.setScreenWidth(Integer.parseInt(size[0]));
                windowSize.setScreenHeight(Integer.parseInt(size[1]));
                push(header(windowSize, type, ProtocolConstant.CameraCast.COMMAND_ID_R2C_RESOLUTION_CHANGED));
                return true;
            }
            case "stopcamera": {
                CloseBaseResponse close = new CloseBaseResponse();
                close.setType(Integer.parseInt(words[1]));
                push(header(close, type, ProtocolConstant.CameraCast.COMMAND_ID_R2C_STOP_CAMERA_CAST));
                return true;
            }
            case "camera":
                settings.camera = words[1];
                return true;
            default:
                return false;
        }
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

    // ---- File transfer (command type 11): document uploads and files offered to the phone ----

    private final List<byte[]> fetched = new CopyOnWriteArrayList<>();
    private volatile boolean uploadCancelled;
    private volatile FileOffer offer;

    /** A file offered to the phone: served on its own port once the phone accepts. */
    private static class FileOffer {
        final ServerSocket server;
        final byte[] bytes;
        final int source;
        final CompletableFuture<FileTransferMessage> answer = new CompletableFuture<>();

        FileOffer(ServerSocket server, byte[] bytes, int source) {
            this.server = server;
            this.bytes = bytes;
            this.source = source;
        }
    }

    /** The files (documents, media, photos) fetched from the phone so far, in order. */
    public List<byte[]> getFetched() {
        return fetched;
    }

    private void onFileTransferMessage(Channel channel, int id, Message message) {
        switch (id) {
            case ProtocolConstant.FileTransfer.COMMAND_ID_C2R_REQUEST_UPLOAD_FILE:
                onUploadRequest(channel, (FileUploadRequest) message);
                break;
            case ProtocolConstant.FileTransfer.COMMAND_ID_C2R_CANCEL_FILE_UPLOAD:
                uploadCancelled = true;
                log("upload cancelled by the phone");
                break;
            case ProtocolConstant.FileTransfer.COMMAND_ID_C2R_REQUEST_LCX_INFO:
                LcxServerResponse lcx = new LcxServerResponse();
                lcx.setResultType(RESULT_SUCCESS);
                reply(channel, lcx, 11, ProtocolConstant.FileTransfer.COMMAND_ID_R2C_RESPONSE_LCX_INFO);
                break;
            case ProtocolConstant.FileTransfer.COMMAND_ID_C2R_ACCEPT_FILE_SHARE:
                onShareAnswer((FileTransferMessage) message);
                break;
            default:
                break;
        }
    }

    /** Answers from the upload setting; when accepted, fetches the file from the phone. */
    private void onUploadRequest(Channel channel, FileUploadRequest request) {
        BaseResponse authority = new BaseResponse();
        switch (settings.upload) {
            case "deny":
                authority.setResultType(-102);
                break;
            case "fail":
                authority.setResultType(-1);
                authority.setFailReason("The receiver cannot open " + request.getName());
                break;
            default:
                authority.setResultType(RESULT_SUCCESS);
                break;
        }
        reply(channel, authority, 11, ProtocolConstant.FileTransfer.COMMAND_ID_R2C_REPORT_AUTHORITY_RESULT);
        if (authority.getResultType() != RESULT_SUCCESS) {
            return;
        }
        uploadCancelled = false;
        String host = ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
        new Thread(() -> {
            BaseResponse result = new BaseResponse();
            try {
                byte[] bytes = fetch(host, request.getPort(), request.getUri());
                String md5 = md5(bytes);
                log("fetched " + request.getName() + ": " + bytes.length + " bytes, md5 " + md5);
                fetched.add(bytes);
                if (request.getMd5() == null || request.getMd5().equals(md5)) {
                    result.setResultType(RESULT_SUCCESS);
                } else {
                    result.setResultType(-1);
                    result.setFailReason("Checksum mismatch: got " + md5 + ", expected " + request.getMd5());
                }
            } catch (Exception e) {
                log("fetch failed: " + e);
                result.setResultType(-1);
                result.setFailReason("Fetch failed: " + e.getMessage());
            }
            if (!uploadCancelled) {
                reply(channel, result, 11, ProtocolConstant.FileTransfer.COMMAND_ID_R2C_RESPONSE_UPLOAD_FILE);
            }
        }, "receiver-fetch").start();
    }

    /** GETs the file in Range requests of the configured size until it is complete. */
    private byte[] fetch(String host, int port, String path) throws Exception {
        URL url = new URI("http", null, host, port, path, null, null).toURL();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long total;
        do {
            long start = out.size();
            String range = "bytes=" + start + "-" + (start + settings.rangeSize - 1);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Range", range);
            int code = connection.getResponseCode();
            String contentRange = connection.getHeaderField("Content-Range");
            log("GET " + url + " " + range + " -> " + code + " " + contentRange);
            if (code != 206 || contentRange == null) {
                throw new IllegalStateException("HTTP " + code + " for " + range);
            }
            total = Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1));
            try (InputStream in = connection.getInputStream()) {
                byte[] part = in.readAllBytes();
                if (part.length == 0) {
                    throw new IllegalStateException("empty part for " + range);
                }
                out.write(part);
            }
        } while (out.size() < total && !uploadCancelled);
        return out.toByteArray();
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Offers a file to the phone (source 102 document, 101 photo) and serves it once accepted. */
    public void offerFile(String path, int source) {
        try {
            File file = new File(path);
            FileOffer current = new FileOffer(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()),
                    Files.readAllBytes(file.toPath()), source);
            offer = current;
            FileTransferMessage message = new FileTransferMessage();
            message.setFileName(Base64.getEncoder().encodeToString(file.getName().getBytes(StandardCharsets.UTF_8)));
            message.setFileSize(current.bytes.length);
            message.setSource(source);
            message.setServerPort(current.server.getLocalPort());
            message.setModelName(settings.name);
            push(header(message, 11, ProtocolConstant.FileTransfer.COMMAND_ID_R2C_REQUEST_FILE_SHARE));
            new Thread(() -> serveOffer(current), "receiver-offer").start();
        } catch (IOException e) {
            log("cannot offer " + path + ": " + e);
        }
    }

    private void serveOffer(FileOffer current) {
        try (ServerSocket server = current.server; Socket socket = server.accept()) {
            FileTransferMessage answer = current.answer.get(30, TimeUnit.SECONDS);
            if (answer.getState() == 1 && answer.getClientPort() == socket.getPort()) {
                socket.getOutputStream().write(current.bytes);
                log("sent offered file: " + current.bytes.length + " bytes to port " + socket.getPort());
            }
        } catch (Exception e) {
            log("offer closed: " + e);
        }
    }

    private void onShareAnswer(FileTransferMessage answer) {
        FileOffer current = offer;
        String[] states = {"declined", "accepted", "saved", "failed to save"};
        log("phone " + (answer.getState() >= 0 && answer.getState() < 4 ? states[answer.getState()] : "state " + answer.getState())
                + " the offered file");
        if (current == null) {
            return;
        }
        current.answer.complete(answer);
        if (answer.getState() == 0) {
            closeOffer(current);
        }
    }

    /** Withdraws the offer: the phone is told with a cancel (flexible message 2). */
    private void withdrawOffer() {
        FileOffer current = offer;
        if (current == null) {
            return;
        }
        JsonObject cancel = new JsonObject();
        cancel.addProperty("messageId", 2);
        cancel.addProperty("commandType", 11);
        cancel.addProperty("commandId", ProtocolConstant.FileTransfer.COMMAND_ID_R2C_REQUEST_FILE_SHARE);
        cancel.addProperty("source", current.source);
        FlexibleMessage message = new FlexibleMessage();
        message.setPayload(cancel.toString());
        push(header(message, 1, 67));
        closeOffer(current);
    }

    private void closeOffer(FileOffer current) {
        try {
            current.server.close();
        } catch (IOException e) {
            log("close offer: " + e);
        }
        offer = null;
    }

    // ---- Media (command type 8) and photos (type 9): fetched from the phone's HTTP server ----

    private final ScheduledExecutorService player = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "receiver-player");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> playing;
    private volatile long position;
    private volatile long duration;
    private volatile boolean paused;

    private void onMediaMessage(Channel channel, int id, Message message) {
        switch (id) {
            case ProtocolConstant.VideoCast.COMMAND_ID_C2R_REQUEST_MEDIA_CAST:
                onMediaRequest(channel, (MediaTransformRequest) message);
                break;
            case ProtocolConstant.VideoCast.COMMAND_ID_C2R_REQUEST_PAUSE:
            case ProtocolConstant.VideoCast.COMMAND_ID_C2R_REQUEST_RESUME:
                boolean pause = id == ProtocolConstant.VideoCast.COMMAND_ID_C2R_REQUEST_PAUSE;
                if (isPlaying()) {
                    paused = pause;
                    log(pause ? "paused at " + position + " ms" : "resumed at " + position + " ms");
                }
                reply(channel, playResult(), 8, pause ? ProtocolConstant.VideoCast.COMMAND_ID_R2C_REPORT_PAUSE_RESULT
                        : ProtocolConstant.VideoCast.COMMAND_ID_R2C_REPORT_RESUME_RESULT);
                break;
            case ProtocolConstant.VideoCast.COMMAND_ID_C2R_SEEK_PLAY_PROGRESS:
                if (isPlaying()) {
                    position = Math.min(((MediaProgress) message).getProgress(), duration);
                    log("seek to " + position + " ms");
                }
                reply(channel, playResult(), 8, ProtocolConstant.VideoCast.COMMAND_ID_R2C_REPORT_SEEK_RESULT);
                break;
            case ProtocolConstant.VideoCast.COMMAND_ID_C2R_CHANGE_VOLUME:
                log("volume " + ((MediaVolumn) message).getVolume());
                reply(channel, playResult(), 8, ProtocolConstant.VideoCast.COMMAND_ID_R2C_REPORT_VOLUME_CHANGE_RESULT);
                break;
            case ProtocolConstant.VideoCast.COMMAND_ID_C2R_EXIT_MEDIA_PLAY:
                stopPlaying();
                log("media play ended by the phone");
                reply(channel, closeResponse(0), 8, ProtocolConstant.VideoCast.COMMAND_ID_R2C_EXIT_MEDIA_PLAY);
                break;
            default:
                break;
        }
    }

    /** Answers from the media setting; when playing, fetches the item, then reports play time. */
    private void onMediaRequest(Channel channel, MediaTransformRequest request) {
        BaseResponse response = new BaseResponse();
        if ("refuse".equals(settings.media)) {
            response.setResultType(RESULT_REFUSED);
            response.setFailReason("The receiver cannot play " + request.getName());
            reply(channel, response, 8, ProtocolConstant.VideoCast.COMMAND_ID_R2C_RESPONSE_MEDIA_CAST);
            return;
        }
        stopPlaying();
        response.setResultType(RESULT_SUCCESS);
        reply(channel, response, 8, ProtocolConstant.VideoCast.COMMAND_ID_R2C_RESPONSE_MEDIA_CAST);
        String host = ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
        new Thread(() -> {
            try {
                byte[] bytes = fetch(host, request.getPort(), request.getUri());
                log("fetched " + (request.getFileType() == 1 ? "video " : "audio ") + request.getName() + ": "
                        + bytes.length + " bytes");
                fetched.add(bytes);
                startPlaying(channel, request.getDuration());
            } catch (Exception e) {
                log("media fetch failed: " + e);
                reply(channel, new MediaIdentify(), 8, ProtocolConstant.VideoCast.COMMAND_ID_R2C_PLAY_ERROR);
            }
        }, "receiver-media").start();
    }

    /** Plays for the item's duration: each tick (unless paused) advances and reports the time. */
    private synchronized void startPlaying(Channel channel, long length) {
        position = 0;
        duration = length;
        paused = false;
        playing = player.scheduleAtFixedRate(() -> {
            if (paused) {
                return;
            }
            position = Math.min(position + settings.playTick, duration);
            MediaPlayTime time = new MediaPlayTime();
            time.setCurrentTime(position);
            time.setTotalTime(duration);
            reply(channel, time, 8, ProtocolConstant.VideoCast.COMMAND_ID_R2C_REPOST_PLAY_TIME);
            if (position >= duration) {
                stopPlaying();
                reply(channel, new MediaIdentify(), 8, ProtocolConstant.VideoCast.COMMAND_ID_R2C_PLAY_COMPLETE);
            }
        }, settings.playTick, settings.playTick, TimeUnit.MILLISECONDS);
    }

    private synchronized boolean isPlaying() {
        return playing != null;
    }

    private synchronized void stopPlaying() {
        if (playing != null) {
            playing.cancel(false);
            playing = null;
        }
    }

    private BaseResponse playResult() {
        BaseResponse result = new BaseResponse();
        result.setResultType(isPlaying() ? RESULT_SUCCESS : RESULT_REFUSED);
        if (!isPlaying()) {
            result.setFailReason("Nothing is playing");
        }
        return result;
    }

    private static CloseBaseResponse closeResponse(int type) {
        CloseBaseResponse response = new CloseBaseResponse();
        response.setType(type);
        return response;
    }

    private void onImageMessage(Channel channel, int id, Message message) {
        switch (id) {
            case ProtocolConstant.ImageCast.COMMAND_ID_C2R_REQUEST_IMAGE_CAST:
                onImageRequest(channel, (ImageShowRequest) message);
                break;
            case ProtocolConstant.ImageCast.COMMAND_ID_C2R_ROTATE_IMAGE:
                ImageRotateBase rotate = new ImageRotateBase();
                rotate.setRotation(((ImageRotateBase) message).getRotation());
                log("photo turned to " + rotate.getRotation() + " degrees");
                reply(channel, rotate, 9, ProtocolConstant.ImageCast.COMMAND_ID_R2C_ROTATE_IMAGE);
                break;
            case ProtocolConstant.ImageCast.COMMAND_ID_C2R_SCALE_IMAGE:
                ImageScaleBase scale = new ImageScaleBase();
                scale.setScale(((ImageScaleBase) message).getScale());
                log("photo scaled to " + scale.getScale());
                reply(channel, scale, 9, ProtocolConstant.ImageCast.COMMAND_ID_R2C_SCALE_IMAGE);
                break;
            case ProtocolConstant.ImageCast.COMMAND_ID_C2R_EXIT_IMAGE_CAST:
                log("photo show ended by the phone");
                break;
            default:
                break;
        }
    }

    /** Answers from the image setting; when showing, fetches the photo and reports it loaded. */
    private void onImageRequest(Channel channel, ImageShowRequest request) {
        BaseResponse response = new BaseResponse();
        if ("refuse".equals(settings.image)) {
            response.setResultType(RESULT_REFUSED);
            response.setFailReason("The receiver cannot show " + request.getName());
            reply(channel, response, 9, ProtocolConstant.ImageCast.COMMAND_ID_R2C_RESPONSE_IMAGE_CAST);
            return;
        }
        response.setResultType(RESULT_SUCCESS);
        reply(channel, response, 9, ProtocolConstant.ImageCast.COMMAND_ID_R2C_RESPONSE_IMAGE_CAST);
        String host = ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
        new Thread(() -> {
            ImageLoadResponse loaded = new ImageLoadResponse();
            try {
                byte[] bytes = fetch(host, request.getPort(), request.getUri());
                log("fetched photo " + request.getName() + ": " + bytes.length + " bytes, shown");
                fetched.add(bytes);
                loaded.setResultType(RESULT_SUCCESS);
            } catch (Exception e) {
                log("photo fetch failed: " + e);
                loaded.setResultType(RESULT_REFUSED);
                loaded.setFailReason("Fetch failed: " + e.getMessage());
            }
            reply(channel, loaded, 9, ProtocolConstant.ImageCast.COMMAND_ID_R2C_LOAD_RESULT);
        }, "receiver-photo").start();
    }

    /** Reads the stream packets (kind, length, bytes) and logs what arrives. */
    private class StreamHandler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf packet) {
            // Packets are only counted and logged here; nothing is decoded or shown on a screen.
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


    // ---- Remote desktop: the answer to a desktop request, the video server and its streams, the
    // ---- annotation state.

    /** H.264 parameter sets that open each key frame: SPS then PPS (start code, NAL header, body). */
    private static final byte[] VIDEO_CONFIG = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static final int FLAG_KEY_FRAME = 1;
    private static final int FLAG_CODEC_CONFIG = 2;

    private Channel videoServer;
    private final ChannelGroup videoChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    /** The stream of each client, keyed by its command channel (or its video channel after a redirect). */
    private final Map<Channel, VideoStream> streams = new ConcurrentHashMap<>();
    /** Start requests whose video connection has not been accepted yet, by its address. */
    private final Map<String, Channel> pendingStarts = new ConcurrentHashMap<>();
    private volatile boolean redirected;
    private volatile boolean marking;

    private static String addressOf(Channel channel) {
        InetSocketAddress address = (InetSocketAddress) channel.remoteAddress();
        return address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    private void onRemoteDesktopMessage(Channel channel, int id, Message message) {
        switch (id) {
            case ProtocolConstant.RemoteDesktop.COMMAND_ID_C2R_REQUEST_REMOTE_DESKTOP:
                reply(channel, desktopResponse((RemoteDesktopRequest) message), 4,
                        ProtocolConstant.RemoteDesktop.COMMAND_ID_R2C_RESPONSE_REMOTE_DESKTOP);
                break;
            case ProtocolConstant.RemoteDesktop.COMMAND_C2R_START_SYNC:
                CastStartRequest start = (CastStartRequest) message;
                String from = start.getClientIp() + ":" + start.getPort();
                synchronized (pendingStarts) {
                    for (Channel video : videoChannels) {
                        if (from.equals(addressOf(video))) {
                            startStream(channel, video);
                            return;
                        }
                    }
                    // The request can overtake the video connection's accept: it starts when that comes.
                    pendingStarts.put(from, channel);
                }
                break;
            case ProtocolConstant.RemoteDesktop.COMMAND_C2R_STOP_SYNC:
                VideoStream stopped = streams.remove(channel);
                if (stopped != null) {
                    stopped.stop();
                }
                break;
            case ProtocolConstant.RemoteDesktop.COMMAND_C2R_REQUEST_KEY_FRAME:
                VideoStream stream = streams.get(channel);
                if (stream != null) {
                    stream.keyFrameRequested = true;
                }
                break;
            case ProtocolConstant.RemoteDesktop.COMMAND_R2C_MARK_STATE_SYNC:
                // The client's mark bar: exit ends the annotation.
                if (((MarkModeMessage) message).getMode() == MarkModeMessage.MODE_EXIT) {
                    pushMarkState(false);
                }
                break;
            default:
                break;
        }
    }

    private RemoteDesktopResponse desktopResponse(RemoteDesktopRequest request) {
        if (request.getRelayConfig() != null) {
            log("client offers a relay at " + request.getRelayConfig().getRelayIp() + ":" + request.getRelayConfig().getRelayPort());
        }
        RemoteDesktopResponse response = new RemoteDesktopResponse();
        switch (settings.desktop) {
            case "grant":
                response.setResultType(RESULT_SUCCESS);
                response.setVideoIp(settings.videoIp);
                response.setVideoPort(openVideoServer());
                response.setScreenWidth(settings.width);
                response.setScreenHeight(settings.height);
                break;
            case "deny": response.setResultType(-102); break;
            case "out-of-limitation": response.setResultType(-101); break;
            case "fail": response.setResultType(-100); break;
            default: response.setResultType(RESULT_REFUSED); response.setFailReason(settings.desktop); break;
        }
        return response;
    }

    /** Binds the video port once; a client connecting after a redirect gets its stream at once. */
    private synchronized int openVideoServer() {
        if (videoServer == null) {
            videoServer = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                                @Override
                                public void channelActive(ChannelHandlerContext ctx) {
                                    log("video client connected " + ctx.channel().remoteAddress());
                                    Channel owner;
                                    synchronized (pendingStarts) {
                                        videoChannels.add(ctx.channel());
                                        owner = pendingStarts.remove(addressOf(ctx.channel()));
                                    }
                                    if (owner != null) {
                                        startStream(owner, ctx.channel());
                                    } else if (redirected) {
                                        startStream(ctx.channel(), ctx.channel());
                                    }
                                }

                                @Override
                                public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                    ReferenceCountUtil.release(msg);
                                }
                            });
                        }
                    })
                    .bind("127.0.0.1", settings.videoPort).syncUninterruptibly().channel();
            log("video port " + ((InetSocketAddress) videoServer.localAddress()).getPort());
        }
        return ((InetSocketAddress) videoServer.localAddress()).getPort();
    }

    private void startStream(Channel owner, Channel video) {
        VideoStream old = streams.put(owner, new VideoStream(video));
        if (old != null) {
            old.stop();
        }
        streams.get(owner).start();
        log("streaming to " + video.remoteAddress() + " at " + settings.videoFps + " fps");
    }

    private void stopDesktop() {
        for (VideoStream stream : streams.values()) {
            stream.stop();
        }
        streams.clear();
        videoChannels.close().syncUninterruptibly();
        if (videoServer != null) {
            videoServer.close().syncUninterruptibly();
        }
    }

    private void pushMarkState(boolean on) {
        marking = on;
        MarkStateMessage state = new MarkStateMessage();
        state.setState((byte) (on ? 1 : 0));
        push(header(state, 4, ProtocolConstant.RemoteDesktop.COMMAND_R2C_SHOW_MARK_BAR));
    }

    /** The desktop's request for screen control, answered from the settings with the keys. */
    private void onScreenControlRequest(Channel channel, int id) {
        if (id == ProtocolConstant.RemoteControl.COMMAND_ID_C2R_REQUEST_SCREEN_CONTROL) {
            reply(channel, screenControl("grant".equals(settings.screenControl), settings.supportKeys), 3,
                    ProtocolConstant.RemoteControl.COMMAND_ID_R2C_RESPONSE_SCREEN_CONTROL);
        }
    }

    /** The annotation key (released) turns the receiver's annotation on or off. */
    private void onControlPacket(Message message) {
        if (message instanceof UdpKeyCode && ((UdpKeyCode) message).getKeyCode()
                == ProtocolConstant.RemoteControl.CUSTOM_KEY_CODE_ANNOTATION && ((UdpKeyCode) message).getKeyAction() == 1) {
            pushMarkState(!marking);
        }
    }

    private boolean onDesktopCommand(String[] words) {
        switch (words[0]) {
            case "mark":
                pushMarkState("1".equals(words[1]));
                return true;
            case "markmode":
                MarkModeMessage mode = new MarkModeMessage();
                mode.setMode(Byte.parseByte(words[1]));
                mode.setPenColor(words.length > 2 ? (int) Long.parseLong(words[2], 16) : 0);
                push(header(mode, 4, ProtocolConstant.RemoteDesktop.COMMAND_R2C_MARK_STATE_SYNC));
                return true;
            case "enddesktop":
                CloseBaseResponse end = new CloseBaseResponse();
                end.setType(Integer.parseInt(words[1]));
                push(header(end, 4, ProtocolConstant.RemoteDesktop.COMMAND_R2C_STOP_SYNC));
                return true;
            case "redirect":
                // Sends the clients to the video port anew; their new connections get a stream at once.
                for (VideoStream stream : streams.values()) {
                    stream.stop();
                }
                streams.clear();
                redirected = true;
                RedirectMessage redirect = new RedirectMessage();
                redirect.setReason(1);
                redirect.setVideoIp("127.0.0.1");
                redirect.setVideoPort(openVideoServer());
                push(header(redirect, 4, ProtocolConstant.RemoteDesktop.COMMAND_R2C_REDIRECT_SERVER));
                return true;
            default:
                return false;
        }
    }

    /**
     * Frames to one video connection at the set rate, each a 4-byte length, a 4-byte flags word
     * (1 key frame, 2 codec config) and the H.264 bytes: parameter sets and a key frame first, on
     * request and every two seconds, other frames in between.
     */
    private class VideoStream implements Runnable {
        private final Channel video;
        private io.netty.util.concurrent.ScheduledFuture<?> future;
        private int count;
        volatile boolean keyFrameRequested = true;

        VideoStream(Channel video) {
            this.video = video;
        }

        void start() {
            future = video.eventLoop().scheduleAtFixedRate(this, 0, 1000 / Math.max(1, settings.videoFps), TimeUnit.MILLISECONDS);
        }

        void stop() {
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public void run() {
            if (!video.isActive()) {
                stop();
                return;
            }
            boolean key = keyFrameRequested || count % (2 * Math.max(1, settings.videoFps)) == 0;
            keyFrameRequested = false;
            if (key) {
                writeFrame(FLAG_CODEC_CONFIG, VIDEO_CONFIG);
            }
            // The frame body is a line of UTF-8 text after the start code and header byte, not
            // coded picture data, so a client's decoder gets no picture from it; only the framing
            // and flags follow the format described above.
            byte[] text = ("frame " + count + " of " + settings.name + " " + settings.width + "x" + settings.height)
                    .getBytes(StandardCharsets.UTF_8);
            byte[] nal = new byte[5 + text.length];
            nal[3] = 1;
            nal[4] = (byte) (key ? 0x65 : 0x41);
            System.arraycopy(text, 0, nal, 5, text.length);
            writeFrame(key ? FLAG_KEY_FRAME : 0, nal);
            count++;
        }

        private void writeFrame(int flags, byte[] data) {
            ByteBuf frame = video.alloc().buffer(8 + data.length);
            frame.writeInt(data.length).writeInt(flags).writeBytes(data);
            video.writeAndFlush(frame);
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
                    .setVersion(settings.protocol).setSequence(message.getSequence())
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
            log("recv " + describe(message));
            // Recorded once handled: a test that sees it also sees what the stand-in made of it.
            try {
                onMessage(ctx.channel(), message);
            } finally {
                received.add(message);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log("error from " + ctx.channel().remoteAddress() + ": " + cause);
            ctx.close();
        }
    }

    /**
     * Options: --port --name --type --pin --width --height --functions (comma list of command
     * types) --max-windows --version --license-required 0|1 --touchable 0|1 --webapps ID[:NAME],...
     * --upload accept|deny|fail --range-size BYTES --control-port --control grant|deny|out-of-range|fail
     * --touch-state --support-keys (comma list) --media play|refuse --image show|refuse --play-tick MS
     * --screen-share accept|deny|out-of-range|not-active|fail --desktop grant|deny|out-of-limitation|fail|REASON
     * --video-port --video-ip --video-fps --protocol --screen-control grant|deny. Stdin: feature TYPE 0|1, lock 0|1, lockmode 0|1,
     * windows N, msg TEXT, webapps ID[:NAME],..., session start ID [auto], session stop ID,
     * offer PATH [photo], withdraw, upload accept|deny|fail, touch 0|1, endcontrol TYPE,
     * control ANSWER, mediaexit [TYPE], mediaerror, imageexit [TYPE], askscreen, keyframe,
     * encode WxH [restart], bitrate FACTOR, bitratebps N, dropframe MS, stopcast TYPE, preview WxH,
     * exitpreview, mark 0|1, markmode MODE [RRGGBB hex colour], enddesktop TYPE, redirect, disconnect,
     * quit.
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

/*
 * Maps each wire message, identified by a command type plus a command ID, to the Java class that
 * represents it. It also holds the protocol version numbers, feature thresholds and other numeric
 * codes. Each feature group is a nested class whose static block fills its own sRouterMap, keyed
 * by command ID. The outer static block then registers each of those maps in sTypeMap under the
 * group's command type. getClass reads this two-level table: it rejects an unregistered type with
 * an exception and falls back to Message.class for an ID its group does not map.
 */
package com.renvivex.easiair.protocol;

import com.renvivex.easiair.protocol.airplay.AirplayState;
import com.renvivex.easiair.protocol.airplay.BonjourRequest;
import com.renvivex.easiair.protocol.airplay.BonjourResponse;
import com.renvivex.easiair.protocol.byod.ByodFunResponse;
import com.renvivex.easiair.protocol.byod.ByodPrepareRequest;
import com.renvivex.easiair.protocol.byod.ControlRequest;
import com.renvivex.easiair.protocol.byod.DeviceListRequest;
import com.renvivex.easiair.protocol.byod.DeviceListResponse;
import com.renvivex.easiair.protocol.connect.ActiveState;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.ConnectRequest;
import com.renvivex.easiair.protocol.connect.ConnectResponse;
import com.renvivex.easiair.protocol.connect.FeatureStateMessage;
import com.renvivex.easiair.protocol.connect.FeatureStateQueryRequest;
import com.renvivex.easiair.protocol.connect.FlexibleMessage;
import com.renvivex.easiair.protocol.connect.FullScreenMessage;
import com.renvivex.easiair.protocol.connect.GrantedRequest;
import com.renvivex.easiair.protocol.connect.LockModeChangeMessage;
import com.renvivex.easiair.protocol.connect.LockState;
import com.renvivex.easiair.protocol.connect.ReportRequest;
import com.renvivex.easiair.protocol.connect.UndefinedMessage;
import com.renvivex.easiair.protocol.connect.WindowCount;
import com.renvivex.easiair.protocol.file.FileTransferMessage;
import com.renvivex.easiair.protocol.file.FileUploadRequest;
import com.renvivex.easiair.protocol.file.wildshare.FileShareCommand;
import com.renvivex.easiair.protocol.file.wildshare.FileShareMessage;
import com.renvivex.easiair.protocol.file.wildshare.FileShareResponse;
import com.renvivex.easiair.protocol.file.wildshare.FileShareUploadResponse;
import com.renvivex.easiair.protocol.file.wildshare.ProgressMessage;
import com.renvivex.easiair.protocol.file.wildshare.TextContentShareMessage;
import com.renvivex.easiair.protocol.file.wildshare.TextContentShareResponse;
import com.renvivex.easiair.protocol.file.wildshare.TransferResultMessage;
import com.renvivex.easiair.protocol.heartbeat.HeartBeatMessage;
import com.renvivex.easiair.protocol.image.ImageLoadResponse;
import com.renvivex.easiair.protocol.image.ImageRotateBase;
import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.easiair.protocol.image.ImageShowRequest;
import com.renvivex.easiair.protocol.media.MediaIdentify;
import com.renvivex.easiair.protocol.media.MediaPlayTime;
import com.renvivex.easiair.protocol.media.MediaProgress;
import com.renvivex.easiair.protocol.media.MediaTransformRequest;
import com.renvivex.easiair.protocol.media.MediaVolumn;
import com.renvivex.easiair.protocol.remotecontrol.InputText;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlRequest;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlResponse;
import com.renvivex.easiair.protocol.remotecontrol.ScreenControlResponse;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyCode;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyDirection;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyFunction;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyVolume;
import com.renvivex.easiair.protocol.remotecontrol.UdpPoint;
import com.renvivex.easiair.protocol.remotedesktop.CastStartRequest;
import com.renvivex.easiair.protocol.remotedesktop.MarkModeMessage;
import com.renvivex.easiair.protocol.remotedesktop.MarkStateMessage;
import com.renvivex.easiair.protocol.remotedesktop.MirrorServerInfo;
import com.renvivex.easiair.protocol.remotedesktop.RedirectMessage;
import com.renvivex.easiair.protocol.remotedesktop.RelayConfigRequest;
import com.renvivex.easiair.protocol.remotedesktop.RemoteDesktopRequest;
import com.renvivex.easiair.protocol.remotedesktop.RemoteDesktopResponse;
import com.renvivex.easiair.protocol.screen.DesireEncodeParams;
import com.renvivex.easiair.protocol.screen.FullScreenRequest;
import com.renvivex.easiair.protocol.screen.MirrorStartStatisticsMessage;
import com.renvivex.easiair.protocol.screen.PptOperateMessage;
import com.renvivex.easiair.protocol.screen.PptStatusMessage;
import com.renvivex.easiair.protocol.screen.ScreenPreviewRequest;
import com.renvivex.easiair.protocol.screen.ScreenRotateMessage;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.easiair.protocol.screen.ScreenShareWindowDirection;
import com.renvivex.easiair.protocol.screen.TouchPassBack;
import com.renvivex.easiair.protocol.screen.TouchbackPortResponse;
import com.renvivex.easiair.protocol.screen.ViewClientMessage;
import com.renvivex.easiair.protocol.sharedwebapp.AppSessionStartedNotification;
import com.renvivex.easiair.protocol.sharedwebapp.AppSessionStoppedNotification;
import com.renvivex.easiair.protocol.sharedwebapp.ClientWebAppStatusChange;
import com.renvivex.easiair.protocol.sharedwebapp.QueryWebAppListRequest;
import com.renvivex.easiair.protocol.sharedwebapp.StartAppMonitorRequest;
import com.renvivex.easiair.protocol.sharedwebapp.StartAppMonitorResponse;
import com.renvivex.easiair.protocol.sharedwebapp.StopAppMonitorRequest;
import com.renvivex.easiair.protocol.sharedwebapp.StopAppMonitorResponse;
import com.renvivex.easiair.protocol.sharedwebapp.WebAppListResponse;
import com.renvivex.easiair.protocol.volume.VolumeChangedNotification;
import com.renvivex.easiair.protocol.volume.VolumeGetRequest;
import com.renvivex.easiair.protocol.volume.VolumeMonitorRequest;
import com.renvivex.easiair.protocol.volume.VolumeMonitorResponse;
import com.renvivex.easiair.protocol.volume.VolumeResponse;
import com.renvivex.easiair.protocol.volume.VolumeSetRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 协议相关常量
 */
public final class ProtocolConstant {
    /**
     * 协议的当前版本号
     */
    public static final int PROTOCOL_VERSION = 75;
    /**
     * 协议开始支持 Protobuf 方式
     */
    public static final int PROTOBUF_START_VERSION = 60;
    /**
     * 路由 map
     */
    public static Map<Integer, Map<Integer, Class>> sTypeMap;

    /*
     * 初始化路由表
     */
    static {
        // Reading X.sRouterMap below triggers initialization of the nested class X, and its static
        // block runs first, so each inner map is already filled when it is registered here. The
        // COMMAND_TYPE_* values are compile-time constants and do not trigger that initialization.
        // Fifteen groups are registered; Common and ProtocolHistory have no router map and are
        // not. A command type put twice would leave only the later map, because HashMap.put
        // replaces the earlier value.
        sTypeMap = new HashMap<>();
        // Heart Beat
        sTypeMap.put(HeartBeat.COMMAND_TYPE_HEARTBEAT, HeartBeat.sRouterMap);
        // Connect
        sTypeMap.put(Connect.COMMAND_TYPE_CONNECT, Connect.sRouterMap);
        // Airplay Cast
        sTypeMap.put(AirplayCast.COMMAND_TYPE_AIRPLAY_CAST, AirplayCast.sRouterMap);
        // Bytello Cast
        sTypeMap.put(BytelloCast.COMMAND_TYPE_BYTELLO_CAST, BytelloCast.sRouterMap);
        // Camera Cast
        sTypeMap.put(CameraCast.COMMAND_TYPE_CAMERA_CAST, CameraCast.sRouterMap);
        // File Transfer
        sTypeMap.put(FileTransfer.COMMAND_TYPE_FILE_TRANSFER, FileTransfer.sRouterMap);
        // Wildly File Share
        sTypeMap.put(WildlyFileShare.COMMAND_TYPE_WILDLY_FILE_SHARE, WildlyFileShare.sRouterMap);
        // Image Cast
        sTypeMap.put(ImageCast.COMMAND_TYPE_IMAGE_CAST, ImageCast.sRouterMap);
        // Remote Control
        sTypeMap.put(RemoteControl.COMMAND_TYPE_REMOTE_CONTROL, RemoteControl.sRouterMap);
        // Remote Desktop
        sTypeMap.put(RemoteDesktop.COMMAND_TYPE_REMOTE_DESKTOP, RemoteDesktop.sRouterMap);
        // Video Cast
        sTypeMap.put(VideoCast.COMMAND_TYPE_MEDIA_CAST, VideoCast.sRouterMap);
        // Byod
        sTypeMap.put(Byod.COMMAND_TYPE_BYOD, Byod.sRouterMap);
        // ScreenGroup
        sTypeMap.put(ScreenGroup.COMMAND_TYPE_SCREEN_GROUP, ScreenGroup.sRouterMap);
        // VolumeControl
        sTypeMap.put(VolumeControl.COMMAND_TYPE_VOLUME_CONTROL, VolumeControl.sRouterMap);
        // SharedWebApp
        sTypeMap.put(SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP, SharedWebApp.sRouterMap);
    }


    /**
     * Holds settings not tied to any command type; it has no sRouterMap and is not registered in
     * sTypeMap. CONNECT_TIMEOUT_MS is 30000 milliseconds, that is 30 seconds.
     */
    public static final class Common {
        /**
         * 连接超时时间
         */
        public static final long CONNECT_TIMEOUT_MS = 30000L;
    }

    /**
     * 心跳相关的协议
     */
    public static final class HeartBeat {
        /**
         * 心跳
         */
        public static final int COMMAND_TYPE_HEARTBEAT = 0x00;
        /**
         * Command type 0x00 with ID 0x00 selects HeartBeatMessage, so getClass(0, 0) returns that
         * class; any other ID under type 0 falls back to Message.class.
         */
        public static final int COMMAND_ID_HEARTBEAT = 0x00;
        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // This group's only entry; it is filled here so that the outer static block finds the
            // map ready when it reads HeartBeat.sRouterMap.
            sRouterMap = new HashMap<>();
            // HeartBeat
            sRouterMap.put(COMMAND_ID_HEARTBEAT, HeartBeatMessage.class);
        }
    }

    /**
     * Looks up a message class in two steps: first sTypeMap by command type, then that group's
     * router map by command ID. IDs repeat across groups (0x65 is used in Connect, AirplayCast,
     * BytelloCast and several others), so the type is needed to pick the right class. For example,
     * getClass(0x01, 0x65) gives ConnectResponse, while getClass(0x05, 0x65) gives
     * BonjourResponse.
     */
    public static Class getClass(int commandType, int commandId) {
        // An unregistered command type is treated as an error rather than a fallback. Type 0x02
        // has no group in sTypeMap, so getClass(0x02, 1) throws IllegalArgumentException with the
        // type in the message.
        if (!sTypeMap.containsKey(commandType)) {
            throw new IllegalArgumentException("unknown command type: " + commandType);
        }
        // Every value put into the inner maps is a class literal, so a key that is present always
        // yields a non-null class. A constant that is declared in a group but left out of its map
        // misses here; Connect.COMMAND_ID_C2R_CONNECT_INTERRUPT (0x02) is one such constant.
        if (sTypeMap.get(commandType).containsKey(commandId)) {
            return sTypeMap.get(commandType).get(commandId);
        } else {
            // An unmapped ID of a known type resolves to the generic Message class, so
            // getClass(0x01, 0x02) returns Message.class instead of throwing.
            return Message.class;
        }
    }

    /**
     * Lists the protocol version tied to each capability, one value for each version from 61 to
     * 75. All are above PROTOBUF_START_VERSION (60), and none is above PROTOCOL_VERSION (75), so
     * the current version covers every entry. The fields are not in ascending order. The class has
     * no router map and is not registered in sTypeMap.
     */
    public static final class ProtocolHistory {
        /**
         * 支持 CTCP
         */
        public static final int PROTOCOL_CTCP_SUPPORT = 63;
        /**
         * 支持编码参数控制
         */
        public static final int PROTOCOL_ENCODE_PARAMETER_SUPPORT = 67;
        /**
         * 支持远程控制键盘
         */
        public static final int PROTOCOL_REMOTE_KEYBOARD_SUPPORT = 70;
        /**
         * 支持独立购买激活
         */
        public static final int PROTOCOL_INDIVIDUAL_PURCHASE_ACTIVE = 71;
        /**
         * 支持自组网
         */
        public static final int PROTOCOL_MESH_NET_SUPPORT = 72;
        /**
         * 支持 Byod 中 Speaker 功能
         */
        public static final int PROTOCOL_BYOD_SPEAKER_SUPPORT = 73;
        /**
         * 支持远程按键
         */
        public static final int PROTOCOL_REMOTE_KEY_SUPPORT = 74;
        /**
         * 增加功能状态上报
         */
        public static final int PROTOCOL_FEATURE_STATE_REPORT = 75;
        /**
         * 支持客户端上报触屏是否已经授权状态
         */
        public static final int PROTOCOL_TOUCH_STATE_REPORT = 69;
        /**
         * 支持广域无线传文件
         */
        public static final int PROTOCOL_WIDELY_FILE_SHARE_SUPPORT = 68;
        /**
         * 支持音频参数控制
         */
        public static final int PROTOCOL_AUDIO_PARAM_SUPPORT = 64;
        /**
         * 支持投屏组服务功能
         */
        public static final int PROTOCOL_SCREEN_GROUP_SUPPORT = 65;
        /**
         * 支持投屏组投屏
         */
        public static final int PROTOCOL_SCREEN_GROUP_CAST_SUPPORT = 66;
        /**
         * 支持 Byod 功能
         */
        public static final int PROTOCOL_BYOD_SUPPORT = 62;
        /**
         * 支持断线重连
         */
        public static final int PROTOCOL_RECONNECT_SUPPORT = 61;
    }

    /**
     * connect/router 标签
     */
    public static final class Connect {


        /**
         * 支持 connect 的消息
         */
        public static final int COMMAND_TYPE_CONNECT = 0x01;
        /**
         * c2r 请求连接 step1：connect and active
         */
        public static final int COMMAND_ID_C2R_CONNECT_REQUEST = 0x1;
        /**
         * r2c 回包
         */
        public static final int COMMAND_ID_R2C_CONNECT_RESPONSE = 0x0065;
        /**
         * c2r 中断连接
         */
        public static final int COMMAND_ID_C2R_CONNECT_INTERRUPT = 0x02;
        /**
         * r2c 强制断开
         */
        public static final int COMMAND_ID_R2C_DISCONNECT = 0x0066;
        /**
         * c2r 请求成为主讲，取消主讲
         */
        public static final int COMMAND_ID_C2R_REQUEST_FULL_SCREEN = 0x05;
        /**
         * The reported full-screen state parses into the same FullScreenMessage class as the 0x05
         * request, so handlers must branch on the command ID, not the class, to tell a request
         * from a report.
         */
        public static final int COMMAND_ID_R2C_REPORT_FULL_SCREEN_STATE = 0x0069;
        /**
         * r2c 上报小窗口数量
         */
        public static final int COMMAND_ID_R2C_REPORT_WINDOW_COUNT = 0x006a;

        /**
         * 发送心跳包给连接的设备，不需要回包
         */
        public static final int COMMAND_ID_C2R_START_KEEP_ALIVE = 0x07;
        /**
         * Neither keep-alive ID (0x07 start, 0x08 stop) is in this group's router map, so getClass
         * resolves both to Message.class.
         */
        public static final int COMMAND_ID_C2R_STOP_KEEP_ALIVE = 0x08;
        /**
         * r2c 上报一体机锁屏状态
         */
        public static final int COMMAND_ID_R2C_REPORT_SCREEN_LOCK_STATE = 0x006e;
        /**
         * r2c 上报激活状态
         */
        public static final int COMMAND_ID_R2C_REPORT_ACTIVE_STATE = 0x006d;
        /**
         * r2c 上报锁定模式状态
         */
        public static final int COMMAND_ID_R2C_REPORT_LOCK_STATE = 0x0076;
        /**
         * 主讲退出
         */
        public static final int COMMAND_ID_C2R_EXIT_CONTROL_MODE = 0x0D;
        /**
         * 主讲人同意/拒绝控制一体机
         */
        public static final int COMMAND_ID_C2R_ADMIN_CONTROL_MESSAGE = 0x0F;
        /**
         * Maps to GrantedRequest, while the client's accept or refuse message 0x0F maps to
         * BaseGranted, so the two directions of this exchange use different classes.
         */
        public static final int COMMAND_ID_R2C_REPORT_CONTROL_STATE = 0x0070;

        /**
         * 客户端锁定一体机状态
         */
        public static final int COMMAND_ID_C2R_CONTROL_LOCK_STATE = 0x0012;

        /**
         * r2c 上报消息
         */
        public static final int COMMAND_ID_R2C_REPORT_MESSAGE = 0x006f;

        /**
         * 查询功能状态
         */
        public static final int COMMAND_ID_C2R_QUERY_FEATURE_STATE = 0x13;
        /**
         * 功能状态反馈
         */
        public static final int COMMAND_ID_R2C_REPORT_FEATURE_STATE = 0x77;

        /**
         * r2c 上报鼠标状态
         */
        public static final int COMMAND_ID_R2C_REPORT_MOUSE_STATE = 0x75;


        /**
         * c2r,r2c 和业务无关的透传信息
         */
        public static final int COMMAND_ID_C2R_FLEXIBLE_MESSAGE = 0x42;
        /**
         * Both directions of the pass-through message share FlexibleMessage and differ only by ID:
         * 0x42 comes from the client and 0x43 from the receiver.
         */
        public static final int COMMAND_ID_R2C_FLEXIBLE_MESSAGE = 0x43;

        /**
         * Maps to ReportRequest. Most r2c IDs in this group are 0x65 or above and the c2r IDs are
         * below that; 0x43 is an r2c ID below the line, so direction cannot always be read from
         * the value.
         */
        public static final int COMMAND_ID_R2C_REPORT_DEVICE_STATE = 0x72;

        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // Several classes serve two IDs (FullScreenMessage, LockModeChangeMessage and
            // FlexibleMessage each appear twice), but each ID key must be unique, because put
            // replaces an earlier entry with the same key. Declared IDs that are not put here fall
            // back to Message.class: 0x02, 0x66, 0x07, 0x08, 0x0D and 0x75.
            sRouterMap = new HashMap<>();
            // Connect
            sRouterMap.put(COMMAND_ID_C2R_CONNECT_REQUEST, ConnectRequest.class);
            // The reply ID 0x65 equals the request ID 0x01 plus 0x64. The same pairing appears in
            // AirplayCast (0x0001 to 0x0065), CameraCast (0x0002 to 0x0066), FileTransfer and
            // VolumeControl (1 to 101).
            sRouterMap.put(COMMAND_ID_R2C_CONNECT_RESPONSE, ConnectResponse.class);
            sRouterMap.put(COMMAND_ID_C2R_REQUEST_FULL_SCREEN, FullScreenMessage.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_FULL_SCREEN_STATE, FullScreenMessage.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_WINDOW_COUNT, WindowCount.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_ACTIVE_STATE, ActiveState.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_SCREEN_LOCK_STATE, LockState.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_MESSAGE, UndefinedMessage.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_CONTROL_STATE, GrantedRequest.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_DEVICE_STATE, ReportRequest.class);
            sRouterMap.put(COMMAND_ID_C2R_ADMIN_CONTROL_MESSAGE, BaseGranted.class);
            // The receiver's lock-mode report 0x76 and the client's lock command 0x12 both parse
            // as LockModeChangeMessage; only the ID shows which side sent it.
            sRouterMap.put(COMMAND_ID_R2C_REPORT_LOCK_STATE, LockModeChangeMessage.class);
            sRouterMap.put(COMMAND_ID_C2R_CONTROL_LOCK_STATE, LockModeChangeMessage.class);
            // The feature-state query 0x13 and its reply 0x77 also follow the plus-0x64 pairing:
            // 0x13 + 0x64 = 0x77.
            sRouterMap.put(COMMAND_ID_C2R_QUERY_FEATURE_STATE, FeatureStateQueryRequest.class);
            sRouterMap.put(COMMAND_ID_C2R_FLEXIBLE_MESSAGE, FlexibleMessage.class);
            sRouterMap.put(COMMAND_ID_R2C_FLEXIBLE_MESSAGE, FlexibleMessage.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_FEATURE_STATE, FeatureStateMessage.class);
        }
    }

    /**
     * airplay/router 标签
     */
    public static final class AirplayCast {

        /**
         * 支持 airplay 的消息
         */
        public static final int COMMAND_TYPE_AIRPLAY_CAST = 0x05;
        /**
         * c2r 请求狗端给出bonjour信息
         */
        public static final int COMMAND_ID_C2R_REQUEST_BONJOUR_INFO = 0x0001;
        /**
         * r2c
         */
        public static final int COMMAND_ID_R2C_RESPONSE_BONJOUR_INFO = 0x0065;
        /**
         * c2r 中断连接
         */
        public static final int COMMAND_C2R_STOP_CAST = 0x0002;
        /**
         * 客户端投屏失败的上报
         */
        public static final int COMMAND_C2R_REPORT_CAST_FAILED = 0x0005;

        /**
         * r2c 上报当前airplay状态
         */
        public static final int COMMAND_R2C_REPORT_AIRPLAY_STATE = 0x68;
        /**
         * r2c 请求c端投屏
         */
        public static final int COMMAND_R2C_REQUEST_CLIENT_CAST = 0x0069;

        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // Only four of the declared IDs are mapped: 0x0001, 0x0065, 0x68 and 0x0005.
            // COMMAND_C2R_STOP_CAST (0x0002) and COMMAND_R2C_REQUEST_CLIENT_CAST (0x0069) fall
            // back to Message.class.
            sRouterMap = new HashMap<>();
            // AirplayCast
            sRouterMap.put(COMMAND_ID_C2R_REQUEST_BONJOUR_INFO, BonjourRequest.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_BONJOUR_INFO, BonjourResponse.class);
            sRouterMap.put(COMMAND_R2C_REPORT_AIRPLAY_STATE, AirplayState.class);
            // The client's cast-failure report is read with the generic BaseResponse class rather
            // than a class of its own.
            sRouterMap.put(COMMAND_C2R_REPORT_CAST_FAILED, BaseResponse.class);
        }
    }

    /**
     * bytello_cast/router 标签
     */
    public static final class BytelloCast {

        /**
         * 不支持 airplay 的功能
         */
        public static final int FUN_NOT_SUPPORT_AIRPLAY = 0x3D;
        /**
         * 支持 bytello 的消息
         */
        public static final int COMMAND_TYPE_BYTELLO_CAST = 0x06;
        /**
         * c2r 拒绝服务端邀请
         */
        public static final int COMMAND_ID_C2R_REJECT_SERVER_INVITE = 0x0001;
        /**
         * r2c 请求bytello投屏
         */
        public static final int COMMAND_ID_R2C_INVITE_CLIENT_CAST = 0x0065;
        /**
         * c2r 请求投屏
         */
        public static final int COMMAND_ID_C2R_REQUEST_CAST = 0x0002;
        /**
         * r2c 回包
         */
        public static final int COMMAND_ID_R2C_RESPONSE_CAST = 0x0066;
        /**
         * c2r 中断连接
         */
        public static final int COMMAND_ID_C2R_STOP_CAST = 0x0003;
        /**
         * r2c 回包
         */
        public static final int COMMAND_ID_R2C_STOP_CAST = 0x0067;
        /**
         * c2r 修改长宽
         */
        public static final int COMMAND_ID_C2R_CHANGE_WINDOW_DIRECTION = 0x0004;
        /**
         * r2c 传递初始参数
         */
        public static final int COMMAND_ID_R2C_CHANGE_PARAMETERS = 0x0069;
        /**
         * c2r 触屏回传始末点
         */
        public static final int COMMAND_ID_C2R_TOUCH_BACK = 0x0006;
        /**
         * r2c 回复画面与触屏映射的rect
         */
        public static final int COMMAND_ID_R2C_RESPONSE_TOUCH_BACK = 0x006a;
        /**
         * c2r 铺满屏幕
         */
        public static final int COMMAND_ID_C2R_FILL_SCREEN = 0x0007;
        /**
         * c2r ppt 状态
         */
        public static final int COMMAND_ID_C2R_PPT_MODE = 0x0009;
        /**
         * r2c ppt 操作
         */
        public static final int COMMAND_ID_R2C_PPT_OP = 0x006e;
        /**
         * r2c 图片预览请求
         */
        public static final int COMMAND_ID_R2C_REQUEST_PREVIEW = 0x006f;
        /**
         * c2r 拒绝图片预览
         */
        public static final int COMMAND_ID_C2R_REFUSE_PREVIEW = 0x000A;
        /**
         * c2r 横竖屏状态请求回传
         */
        public static final int COMMAND_ID_C2R_ROTATE_PREVIEW = 0x000B;
        /**
         * r2c 图片预览最终关闭接口
         */
        public static final int COMMAND_ID_R2C_EXIT_PREVIEW = 0x0070;

        /**
         * r2c 输入法唤起状态
         */
        public static final int COMMAND_ID_R2C_INPUT_METHOD_STATE = 0x006c;

        /**
         * c2r 上报 ctcp 端口
         */
        public static final int COMMAND_ID_C2R_CTCP_PORT = 0x0c;
        /**
         * Maps to MirrorStartStatisticsMessage; the key-frame request 0x71 declared next is not in
         * the router map.
         */
        public static final int COMMAND_ID_R2C_RESPONSE_STATISTICS = 0x72;

        /**
         * r2c 请求重传关键帧
         */
        public static final int COMMAND_ID_R2C_REQUEST_KEY_FRAME = 0x71;

        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // The c2r request 0x0002 and r2c reply 0x0066 use ScreenShareRequest and
            // ScreenShareResponse, which CameraCast maps at the same ID values. Only the command
            // type therefore separates a screen cast from a camera cast. Left unmapped here are
            // 0x0001, 0x0003, 0x000A, 0x006c, 0x0070 and 0x0071. FUN_NOT_SUPPORT_AIRPLAY (0x3D) is
            // a function index, not a router key.
            sRouterMap = new HashMap<>();
            // BytelloCast
            sRouterMap.put(COMMAND_ID_R2C_INVITE_CLIENT_CAST, ViewClientMessage.class);
            sRouterMap.put(COMMAND_ID_C2R_REQUEST_CAST, ScreenShareRequest.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_CAST, ScreenShareResponse.class);
            // Only the receiver's stop reply has a class; the client's stop request 0x0003 has
            // none and yields Message.class.
            sRouterMap.put(COMMAND_ID_R2C_STOP_CAST, CloseBaseResponse.class);
            sRouterMap.put(COMMAND_ID_C2R_CHANGE_WINDOW_DIRECTION, ScreenShareWindowDirection.class);
            sRouterMap.put(COMMAND_ID_R2C_CHANGE_PARAMETERS, DesireEncodeParams.class);
            sRouterMap.put(COMMAND_ID_C2R_TOUCH_BACK, TouchPassBack.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_TOUCH_BACK, TouchbackPortResponse.class);
            sRouterMap.put(COMMAND_ID_C2R_FILL_SCREEN, FullScreenRequest.class);
            sRouterMap.put(COMMAND_ID_C2R_PPT_MODE, PptStatusMessage.class);
            sRouterMap.put(COMMAND_ID_R2C_PPT_OP, PptOperateMessage.class);
            sRouterMap.put(COMMAND_ID_R2C_REQUEST_PREVIEW, ScreenPreviewRequest.class);
            sRouterMap.put(COMMAND_ID_C2R_ROTATE_PREVIEW, ScreenRotateMessage.class);
            // The CTCP port report parses as SinglePort, the same class ScreenGroup uses for its
            // 0x67 control request.
            sRouterMap.put(COMMAND_ID_C2R_CTCP_PORT, SinglePort.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_STATISTICS, MirrorStartStatisticsMessage.class);
        }
    }

    /**
     * 摄像头投屏
     */
    public static final class CameraCast {

        /**
         * 支持 camera 的消息
         */
        public static final int COMMAND_TYPE_CAMERA_CAST = 0x07;
        /**
         * c2r 请求摄像头投屏
         */
        public static final int COMMAND_ID_C2R_REQUEST_CAMERA_CAST = 0x0002;
        /**
         * r2c 回包
         */
        public static final int COMMAND_ID_R2C_RESPONSE_CAMERA_CAST = 0x0066;
        /**
         * c2r 中断连接
         */
        public static final int COMMAND_ID_C2R_STOP_CAMERA_CAST = 0x0003;
        /**
         * r2c 回包
         */
        public static final int COMMAND_ID_R2C_STOP_CAMERA_CAST = 0x0067;
        /**
         * c2r 修改方向
         */
        public static final int COMMAND_ID_C2R_CHANGE_ORIENTATION = 0x0004;
        /**
         * 分辨率变更
         */
        public static final int COMMAND_ID_R2C_RESOLUTION_CHANGED = 0x0069;

        /**
         * r2c 请求重传关键帧
         */
        public static final int COMMAND_ID_R2C_REQUEST_KEY_FRAME = 0x006a;

        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // The request, response, stop reply and orientation change reuse the BytelloCast
            // classes at the same ID values. The stop request 0x0003 and the key-frame request
            // 0x006a are left unmapped.
            sRouterMap = new HashMap<>();
            // CameraCast
            sRouterMap.put(COMMAND_ID_C2R_REQUEST_CAMERA_CAST, ScreenShareRequest.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_CAMERA_CAST, ScreenShareResponse.class);
            sRouterMap.put(COMMAND_ID_R2C_STOP_CAMERA_CAST, CloseBaseResponse.class);
            sRouterMap.put(COMMAND_ID_C2R_CHANGE_ORIENTATION, ScreenShareWindowDirection.class);
            // 0x0069 resolves to WindowSize here but to DesireEncodeParams under BytelloCast,
            // another case where one ID means different messages under different command types.
            sRouterMap.put(COMMAND_ID_R2C_RESOLUTION_CHANGED, WindowSize.class);
        }
    }

    /**
     * Type 0x0b handles upload requests, authority results, LCX info and file-share offers. The
     * request 0x0001 and its reply 0x0065 pair by adding 0x64.
     */
    public static class FileTransfer {
        /**
         * 支持 file_transfer 的消息
         */
        public static final int COMMAND_TYPE_FILE_TRANSFER = 0x0b;
        /**
         * c2r 请求上传文件
         */
        public static final int COMMAND_ID_C2R_REQUEST_UPLOAD_FILE = 0x0001;
        /**
         * r2c 上传请求回包
         */
        public static final int COMMAND_ID_R2C_RESPONSE_UPLOAD_FILE = 0x0065;
        /**
         * c2r 取消传输
         */
        public static final int COMMAND_ID_C2R_CANCEL_FILE_UPLOAD = 0x0002;
        /**
         * r2c 上报传输文件权限
         */
        public static final int COMMAND_ID_R2C_REPORT_AUTHORITY_RESULT = 0x0067;
        /**
         * c2r 请求 lcx 信息
         */
        public static final int COMMAND_ID_C2R_REQUEST_LCX_INFO = 0x0004;
        /**
         * r2c 返回端口信息
         */
        public static final int COMMAND_ID_R2C_RESPONSE_LCX_INFO = 0x0068;
        /**
         * c2r 传文件分享，接收该消息
         */
        public static final int COMMAND_ID_C2R_ACCEPT_FILE_SHARE = 0x0005;
        /**
         * r2c 传文件分享请求
         */
        public static final int COMMAND_ID_R2C_REQUEST_FILE_SHARE = 0x0069;

        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            sRouterMap = new HashMap<>();

            sRouterMap.put(COMMAND_ID_C2R_REQUEST_UPLOAD_FILE, FileUploadRequest.class);
            // The upload reply 0x0065 and the authority report 0x0067 both parse as BaseResponse,
            // so only the ID tells them apart.
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_UPLOAD_FILE, BaseResponse.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_AUTHORITY_RESULT, BaseResponse.class);
            // LcxServerResponse is the reply class for LCX info here (0x0068), in ImageCast
            // (0x006a) and in VideoCast (0x73). The matching c2r LCX requests (0x0004 here, 0x0006
            // and 0x0f there) are not mapped in any of the three.
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_LCX_INFO, LcxServerResponse.class);
            // The receiver's share offer 0x0069 and the client's acceptance 0x0005 share
            // FileTransferMessage. The cancel ID 0x0002 is not mapped.
            sRouterMap.put(COMMAND_ID_R2C_REQUEST_FILE_SHARE, FileTransferMessage.class);
            sRouterMap.put(COMMAND_ID_C2R_ACCEPT_FILE_SHARE, FileTransferMessage.class);
        }
    }

    /**
     * Type 0x14 (20 in decimal) carries wide-area file and text sharing. IDs named BOTH are valid
     * in either direction, and each maps to a single class.
     */
    public static class WildlyFileShare {
        /**
         * 广域无线传文件
         */
        public static final int COMMAND_TYPE_WILDLY_FILE_SHARE = 0x14;
        public static final int COMMAND_ID_C2R_REQUEST_UPLOAD = 0x0001;
        public static final int COMMAND_ID_R2C_RESPONSE_UPLOAD = 0x0065;
        /**
         * 0x0002 is sent by either side and always parses as FileShareCommand.
         */
        public static final int COMMAND_ID_BOTH_COMMAND = 0x0002;
        public static final int COMMAND_ID_R2C_NOTIFY_DOWNLOAD = 0x0066;
        /**
         * 0x0003 is sent by either side and parses as TransferResultMessage.
         */
        public static final int COMMAND_ID_BOTH_NOTIFY_RESULT = 0x0003;
        public static final int COMMAND_ID_C2R_RESPONSE_SHARE = 0x0004;
        public static final int COMMAND_ID_C2R_NOTIFY_PROGRESS = 0x001e;
        public static final int COMMAND_ID_C2R_SHARE_TEXT = 0x5;
        /**
         * Cancelling a text share (0x6) is not in the router map, so it resolves to Message.class.
         */
        public static final int COMMAND_ID_C2R_SHARE_TEXT_CANCEL = 0x6;
        /**
         * The text-share result follows the request ID plus 0x64: 0x5 + 0x64 = 0x69.
         */
        public static final int COMMAND_ID_R2C_SHARE_TEXT_RESULT = 0x69;
        //功能 idx (文本分享)
        public static final int FUN_SUPPORT_TEXT_SHARE = 0xc9;
        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // FileShareMessage serves both the client's upload request 0x0001 and the receiver's
            // download notice 0x0066, so a handler must check the ID to learn the direction. Nine
            // IDs are mapped, and 0x6 is the only declared command ID left out;
            // FUN_SUPPORT_TEXT_SHARE (0xc9) is a function index, not a key.
            sRouterMap = new HashMap<>();

            sRouterMap.put(COMMAND_ID_C2R_REQUEST_UPLOAD, FileShareMessage.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_UPLOAD, FileShareUploadResponse.class);
            sRouterMap.put(COMMAND_ID_BOTH_COMMAND, FileShareCommand.class);
            sRouterMap.put(COMMAND_ID_R2C_NOTIFY_DOWNLOAD, FileShareMessage.class);
            sRouterMap.put(COMMAND_ID_C2R_NOTIFY_PROGRESS, ProgressMessage.class);
            sRouterMap.put(COMMAND_ID_BOTH_NOTIFY_RESULT, TransferResultMessage.class);
            sRouterMap.put(COMMAND_ID_C2R_RESPONSE_SHARE, FileShareResponse.class);
            sRouterMap.put(COMMAND_ID_C2R_SHARE_TEXT, TextContentShareMessage.class);
            sRouterMap.put(COMMAND_ID_R2C_SHARE_TEXT_RESULT, TextContentShareResponse.class);
        }
    }

    /**
     * Type 0x09 covers image casting. Scale (0x0004 c2r, 0x0068 r2c) and rotate (0x0005 c2r,
     * 0x0069 r2c) are sent in both directions, with one class per action.
     */
    public static class ImageCast {
        /**
         * 支持 image_cast 的消息
         */
        public static final int COMMAND_TYPE_IMAGE_CAST = 0x09;
        /**
         * c2r 请求图片投屏
         */
        public static final int COMMAND_ID_C2R_REQUEST_IMAGE_CAST = 0x0001;
        /**
         * r2c 图片投屏请求回包
         */
        public static final int COMMAND_ID_R2C_RESPONSE_IMAGE_CAST = 0x0065;
        /**
         * c2r 退出图片投屏
         */
        public static final int COMMAND_ID_C2R_EXIT_IMAGE_CAST = 0x0002;
        /**
         * r2c 退出图片投屏
         */
        public static final int COMMAND_ID_R2C_EXIT_IMAGE_CAST = 0x0066;
        /**
         * r2c scr 通知图片加载进度
         */
        public static final int COMMAND_ID_R2C_LOAD_RESULT = 0x0067;
        /**
         * c2r scr 通知图片缩放比率
         */
        public static final int COMMAND_ID_C2R_SCALE_IMAGE = 0x0004;
        /**
         * r2c scr 通知图片缩放比率
         */
        public static final int COMMAND_ID_R2C_SCALE_IMAGE = 0x0068;
        /**
         * c2r scr 通知图片旋转角度
         */
        public static final int COMMAND_ID_C2R_ROTATE_IMAGE = 0x0005;
        /**
         * r2c scr 通知图片旋转角度
         */
        public static final int COMMAND_ID_R2C_ROTATE_IMAGE = 0x0069;
        /**
         * c2r 请求 lcx 信息
         */
        public static final int COMMAND_ID_C2R_REQUEST_LCX_INFO = 0x0006;
        /**
         * r2c 返回 lcx 信息
         */
        public static final int COMMAND_ID_R2C_RESPONSE_LCX_INFO = 0x006a;
        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // The client's exit 0x0002 and its LCX request 0x0006 are unmapped and fall back to
            // Message.class. The receiver's exit 0x0066 maps to CloseBaseResponse, as the stop
            // replies of several other groups do.
            sRouterMap = new HashMap<>();

            sRouterMap.put(COMMAND_ID_C2R_REQUEST_IMAGE_CAST, ImageShowRequest.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_IMAGE_CAST, BaseResponse.class);
            sRouterMap.put(COMMAND_ID_R2C_EXIT_IMAGE_CAST, CloseBaseResponse.class);
            sRouterMap.put(COMMAND_ID_R2C_LOAD_RESULT, ImageLoadResponse.class);
            // ImageScaleBase and ImageRotateBase below are each put under two IDs, one for each
            // direction.
            sRouterMap.put(COMMAND_ID_C2R_SCALE_IMAGE, ImageScaleBase.class);
            sRouterMap.put(COMMAND_ID_R2C_SCALE_IMAGE, ImageScaleBase.class);
            sRouterMap.put(COMMAND_ID_C2R_ROTATE_IMAGE, ImageRotateBase.class);
            sRouterMap.put(COMMAND_ID_R2C_ROTATE_IMAGE, ImageRotateBase.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_LCX_INFO, LcxServerResponse.class);
        }
    }

    /**
     * Type 0x03 covers remote input: text, pointer actions, key presses and screen-control
     * requests. It also declares values that are not command IDs and are not used as router keys.
     * These are the touch authorization states 1 to 3, the function index 0x1F, and custom key
     * codes, including the annotation code -0x64 (-100).
     */
    public static final class RemoteControl {
        /**
         * 支持 remote_control 的消息
         */
        public static final int COMMAND_TYPE_REMOTE_CONTROL = 0x03;
        /**
         * c2r 请求远程控制
         */
        public static final int COMMAND_ID_C2R_REQUEST_REMOTE_CONTROL = 0x0001;
        /**
         * r2c 远程控制请求回包
         */
        public static final int COMMAND_ID_R2C_RESPONSE_REMOTE_CONTROL = 0x0065;
        /**
         * c2r 中断 remote_control
         */
        public static final int COMMAND_ID_C2R_EXIT_REMOTE_CONTROL = 0x0002;
        /**
         * r2c 中断 remote_control 回包
         */
        public static final int COMMAND_ID_R2C_EXIT_REMOTE_CONTROL = 0x0066;
        /**
         * c2r 输入信息
         */
        public static final int COMMAND_ID_C2R_INPUT_TEXT = 0x0003;
        /**
         * c2r 输入退格键
         */
        public static final int COMMAND_ID_C2R_INPUT_BACKSPACE = 0x0004;
        /**
         * c2r 申请屏幕控制
         */
        public static final int COMMAND_ID_C2R_REQUEST_SCREEN_CONTROL = 0x0005;
        /**
         * r2c 屏幕控制请求回包
         */
        public static final int COMMAND_ID_R2C_RESPONSE_SCREEN_CONTROL = 0x0069;


        /**
         * c2r 左键down
         */
        public static final int COMMAND_ID_C2R_LEFT_KEY_DOWN = 0x0015;
        /**
         * c2r 左键up
         */
        public static final int COMMAND_ID_C2R_LEFT_KEY_UP = 0x0016;
        /**
         * c2r 右键down
         */
        public static final int COMMAND_ID_C2R_RIGHT_KEY_DOWN = 0x0017;
        /**
         * c2r 右键up
         */
        public static final int COMMAND_ID_C2R_RIGHT_KEY_UP = 0x0018;
        /**
         * c2r 鼠标移动
         */
        public static final int COMMAND_ID_C2R_MOVE = 0x0019;
        /**
         * c2r 左键点击
         */
        public static final int COMMAND_ID_C2R_LEFT_CLICK = 0x001a;
        /**
         * c2r 右键点击
         */
        public static final int COMMAND_ID_C2R_RIGHT_CLICK = 0x001b;
        /**
         * c2r 左键双击
         */
        public static final int COMMAND_ID_C2R_LEFT_DOUBLE_CLICK = 0x001c;
        /**
         * c2r 滚动
         */
        public static final int COMMAND_ID_C2R_SCROLL = 0x001d;
        /**
         * c2r 键盘输入
         */
        public static final int COMMAND_ID_C2R_KEYCODE = 0x001e;
        /**
         * 方向控制
         */
        public static final int COMMAND_ID_DIRECTION_CLICK = 0x003d;
        /**
         * 音量控制
         */
        public static final int COMMAND_ID_VOLUME_CLICK = 0x003e;
        /**
         * 功能控制
         */
        public static final int COMMAND_ID_FUNCTION_CLICK = 0x003f;
        /**
         * udp 心跳
         */
        public static final int COMMAND_ID_UDP_HEARTBEAT = 0x0051;

        /**
         * 触屏授权状态：已授权
         */
        public static final int STATE_TOUCH_AUTHED = 1;
        /**
         * 触屏授权状态：未授权
         */
        public static final int STATE_TOUCH_UN_AUTH = 2;
        /**
         * 触屏授权状态：设备不支持触摸
         */
        public static final int STATE_TOUCH_UN_SUPPORT = 3;

        //功能 idx
        public static final int FUN_SUPPORT_ANDROID_KEY = 0x1F;
        //recents 键值
        public static final int CUSTOM_KEY_CODE_RECENTS = 0xBB;
        //back 键值
        public static final int CUSTOM_KEY_CODE_BACK = 0x04;
        //home 键值
        public static final int CUSTOM_KEY_CODE_HOME = 0x03;

        // 全局标注键值
        public static final int CUSTOM_KEY_CODE_ANNOTATION = -0x64;

        /**
         * 执行按键操作
         */
        public static final int COMMAND_ID_C2R_EXECUTE_KEY_ACTION = 0x0020;


        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // The pointer IDs 0x15 through 0x1d all parse as UdpPoint, so only the ID says which
            // button action, move or scroll a point describes. Left out of the map are exit
            // 0x0002, backspace 0x0004, screen-control request 0x0005 and the UDP heartbeat
            // 0x0051; all four resolve to Message.class.
            sRouterMap = new HashMap<>();

            sRouterMap.put(COMMAND_ID_C2R_REQUEST_REMOTE_CONTROL, RemoteControlRequest.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_REMOTE_CONTROL, RemoteControlResponse.class);
            sRouterMap.put(COMMAND_ID_R2C_EXIT_REMOTE_CONTROL, CloseBaseResponse.class);
            sRouterMap.put(COMMAND_ID_C2R_INPUT_TEXT, InputText.class);
            sRouterMap.put(COMMAND_ID_C2R_LEFT_KEY_DOWN, UdpPoint.class);
            sRouterMap.put(COMMAND_ID_C2R_LEFT_KEY_UP, UdpPoint.class);
            sRouterMap.put(COMMAND_ID_C2R_RIGHT_KEY_DOWN, UdpPoint.class);
            sRouterMap.put(COMMAND_ID_C2R_RIGHT_KEY_UP, UdpPoint.class);
            sRouterMap.put(COMMAND_ID_C2R_MOVE, UdpPoint.class);
            sRouterMap.put(COMMAND_ID_C2R_LEFT_CLICK, UdpPoint.class);
            sRouterMap.put(COMMAND_ID_C2R_RIGHT_CLICK, UdpPoint.class);
            sRouterMap.put(COMMAND_ID_C2R_LEFT_DOUBLE_CLICK, UdpPoint.class);
            sRouterMap.put(COMMAND_ID_C2R_SCROLL, UdpPoint.class);
            // Direction, volume and function keys each have their own class, at IDs 0x3d, 0x3e and
            // 0x3f.
            sRouterMap.put(COMMAND_ID_DIRECTION_CLICK, UdpKeyDirection.class);
            sRouterMap.put(COMMAND_ID_VOLUME_CLICK, UdpKeyVolume.class);
            sRouterMap.put(COMMAND_ID_FUNCTION_CLICK, UdpKeyFunction.class);
            // Raw key codes 0x1e and the key action 0x20 added two lines below both parse as
            // UdpKeyCode.
            sRouterMap.put(COMMAND_ID_C2R_KEYCODE, UdpKeyCode.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_SCREEN_CONTROL, ScreenControlResponse.class);
            sRouterMap.put(COMMAND_ID_C2R_EXECUTE_KEY_ACTION, UdpKeyCode.class);
        }
    }

    /**
     * Type 0x04 drives desktop sync. COMMAND_R2C_SHOW_MARK_BAR (0x0005) and
     * COMMAND_R2C_MARK_STATE_SYNC (0x0006) are named r2c yet use low values, so in this group
     * direction cannot be read from the number.
     */
    public static final class RemoteDesktop {
        /**
         * 支持 remote_desktop 的消息
         */
        public static final int COMMAND_TYPE_REMOTE_DESKTOP = 0x04;
        /**
         * c2r 请求远程画面同步
         */
        public static final int COMMAND_ID_C2R_REQUEST_REMOTE_DESKTOP = 0x0001;
        /**
         * r2c 远程画面同步请求回包
         */
        public static final int COMMAND_ID_R2C_RESPONSE_REMOTE_DESKTOP = 0x0065;
        /**
         * c2r 发送开始同步命令
         */
        public static final int COMMAND_C2R_START_SYNC = 0x0002;
        /**
         * c2r 发送结束同步命令
         */
        public static final int COMMAND_C2R_STOP_SYNC = 0x0003;
        /**
         * c2r 请求传关键帧
         */
        public static final int COMMAND_C2R_REQUEST_KEY_FRAME = 0x0004;
        /**
         * r2c 关闭连接命令
         */
        public static final int COMMAND_R2C_STOP_SYNC = 0x0067;
        /**
         * r2c 标注命令
         */
        public static final int COMMAND_R2C_SHOW_MARK_BAR = 0x0005;
        /**
         * r2c 标注命令
         */
        public static final int COMMAND_R2C_MARK_STATE_SYNC = 0x0006;
        /**
         * c2r 上报开始同步结果
         */
        public static final int COMMAND_ID_C2R_RESPONSE_START_RESULT = 0x0007;
        /**
         * r2c 通知切换服务器ip
         */
        public static final int COMMAND_R2C_REDIRECT_SERVER = 0x0068;
        /**
         * r2c 通知客户端开始桌面同步
         */
        public static final int COMMAND_ID_R2C_NOTIFY_START_DESKTOP_SYNC = 0x006b;

        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // Stop-sync 0x0003 and the key-frame request 0x0004 are not mapped and resolve to
            // Message.class.
            sRouterMap = new HashMap<>();

            sRouterMap.put(COMMAND_ID_C2R_REQUEST_REMOTE_DESKTOP, RemoteDesktopRequest.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_REMOTE_DESKTOP, RemoteDesktopResponse.class);
            sRouterMap.put(COMMAND_R2C_STOP_SYNC, CloseBaseResponse.class);
            sRouterMap.put(COMMAND_R2C_SHOW_MARK_BAR, MarkStateMessage.class);
            sRouterMap.put(COMMAND_R2C_MARK_STATE_SYNC, MarkModeMessage.class);
            sRouterMap.put(COMMAND_C2R_START_SYNC, CastStartRequest.class);
            sRouterMap.put(COMMAND_ID_R2C_NOTIFY_START_DESKTOP_SYNC, MirrorServerInfo.class);


            // The start-sync request 0x0002 and the start-result report 0x0007 share
            // CastStartRequest and are told apart only by ID.
            sRouterMap.put(COMMAND_ID_C2R_RESPONSE_START_RESULT, CastStartRequest.class);
            sRouterMap.put(COMMAND_R2C_REDIRECT_SERVER, RedirectMessage.class);
        }
    }

    /**
     * Type 0x08 controls media playback. Most replies are the request ID plus 0x64: 0x01 to 0x65,
     * 0x03 to 0x67, 0x04 to 0x68, 0x06 to 0x6a and 0x07 to 0x6b. The exit request 0x08 is answered
     * by 0x71 rather than 0x6c.
     */
    public static final class VideoCast {
        /**
         * 支持 media_cast 的消息
         */
        public static final int COMMAND_TYPE_MEDIA_CAST = 0x08;
        /**
         * c2r 请求媒体投屏
         */
        public static final int COMMAND_ID_C2R_REQUEST_MEDIA_CAST = 0x01;
        /**
         * r2c 媒体投屏请求回包
         */
        public static final int COMMAND_ID_R2C_RESPONSE_MEDIA_CAST = 0x65;
        /**
         * r2c 上报当前播放时间
         */
        public static final int COMMAND_ID_R2C_REPOST_PLAY_TIME = 0x66;
        /**
         * c2r 调整播放进度
         */
        public static final int COMMAND_ID_C2R_SEEK_PLAY_PROGRESS = 0x03;
        /**
         * r2c 上报seek操作结果
         */
        public static final int COMMAND_ID_R2C_REPORT_SEEK_RESULT = 0x67;
        /**
         * c2r 改变音量
         */
        public static final int COMMAND_ID_C2R_CHANGE_VOLUME = 0x04;
        /**
         * r2c 上报音量修改结果
         */
        public static final int COMMAND_ID_R2C_REPORT_VOLUME_CHANGE_RESULT = 0x68;
        /**
         * c2r 请求暂停
         */
        public static final int COMMAND_ID_C2R_REQUEST_PAUSE = 0x06;
        /**
         * r2c 上报暂停结果
         */
        public static final int COMMAND_ID_R2C_REPORT_PAUSE_RESULT = 0x6a;
        /**
         * c2r 请求恢复
         */
        public static final int COMMAND_ID_C2R_REQUEST_RESUME = 0x07;
        /**
         * r2c 上报恢复结果
         */
        public static final int COMMAND_ID_R2C_REPORT_RESUME_RESULT = 0x6b;
        /**
         * c2r 退出media play 页面
         */
        public static final int COMMAND_ID_C2R_EXIT_MEDIA_PLAY = 0x08;
        /**
         * r2c 退出media play 页面回包
         */
        public static final int COMMAND_ID_R2C_EXIT_MEDIA_PLAY = 0x71;
        /**
         * r2c 上报视频播放完成
         */
        public static final int COMMAND_ID_R2C_PLAY_COMPLETE = 0x6d;
        /**
         * r2c 上报视频播放失败
         */
        public static final int COMMAND_ID_R2C_PLAY_ERROR = 0x6e;
        /**
         * r2c 上报视频播放暂停
         */
        public static final int COMMAND_ID_R2C_PLAY_PAUSE = 0x6f;
        /**
         * r2c 上报视频播放恢复
         */
        public static final int COMMAND_ID_R2C_PLAY_RESUME = 0x70;
        /**
         * c2r 通知狗端，准备切换媒体投屏
         */
        public static final int COMMAND_ID_C2R_PREPARE_SWITCH = 0x0e;

        /**
         * 请求 lcx 数据
         */
        public static final int COMMAND_ID_C2R_REQUEST_LCX_INFO = 0x0f;
        /**
         * The LCX reply is the request ID plus 0x64: 0x0f + 0x64 = 0x73.
         */
        public static final int COMMAND_ID_R2C_RESPONSE_LCX_INFO = 0x73;

        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // The five r2c results for cast, seek, volume, pause and resume all parse as
            // BaseResponse. The four playback events 0x6d to 0x70 all parse as MediaIdentify, so
            // only the ID says which event occurred. Unmapped are the c2r pause 0x06, resume 0x07,
            // exit 0x08, prepare-switch 0x0e and LCX request 0x0f.
            sRouterMap = new HashMap<>();

            sRouterMap.put(COMMAND_ID_C2R_REQUEST_MEDIA_CAST, MediaTransformRequest.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_MEDIA_CAST, BaseResponse.class);
            sRouterMap.put(COMMAND_ID_R2C_REPOST_PLAY_TIME, MediaPlayTime.class);
            sRouterMap.put(COMMAND_ID_C2R_SEEK_PLAY_PROGRESS, MediaProgress.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_SEEK_RESULT, BaseResponse.class);
            sRouterMap.put(COMMAND_ID_C2R_CHANGE_VOLUME, MediaVolumn.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_VOLUME_CHANGE_RESULT, BaseResponse.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_PAUSE_RESULT, BaseResponse.class);
            sRouterMap.put(COMMAND_ID_R2C_REPORT_RESUME_RESULT, BaseResponse.class);
            sRouterMap.put(COMMAND_ID_R2C_EXIT_MEDIA_PLAY, CloseBaseResponse.class);
            sRouterMap.put(COMMAND_ID_R2C_PLAY_COMPLETE, MediaIdentify.class);
            sRouterMap.put(COMMAND_ID_R2C_PLAY_ERROR, MediaIdentify.class);
            sRouterMap.put(COMMAND_ID_R2C_PLAY_PAUSE, MediaIdentify.class);
            sRouterMap.put(COMMAND_ID_R2C_PLAY_RESUME, MediaIdentify.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_LCX_INFO, LcxServerResponse.class);
        }
    }

    /**
     * Type 0x12. Its command IDs are declared as byte, which can hold them because the largest
     * value here is 0x68 and a signed byte reaches 0x7F.
     */
    public static class Byod {
        /**
         * 支持 Byod 功能
         */
        public static final int COMMAND_TYPE_BYOD = 0x12;
        /**
         * 展示设备列表
         */
        public static final byte COMMAND_ID_C2R_REQUEST_DEVICE_LIST = 0x01;
        /**
         * 上报设备列表
         */
        public static final byte COMMAND_ID_R2C_RESPONSE_DEVICE_LIST = 0x65;
        /**
         * 投屏请求
         */
        public static final byte COMMAND_ID_C2R_REQUEST_PREPARE_SYNC = 0x02;
        /**
         * 上报选中设备
         */
        public static final byte COMMAND_ID_R2C_RESPONSE_FUN_PREPARE = 0x67;
        /**
         * 停止投屏
         */
        public static final byte COMMAND_ID_R2C_REQUEST_END = 0x68;
        /**
         * 设备占用
         */
        public static final byte COMMAND_ID_C2R_REQUEST_CONTROL = 0x04;
        /**
         * 结果码
         */
        public static final int RESULT_SUCCEED = 100;
        /**
         * RESULT_SUCCEED (100) and RESULT_FAILED (101) are result codes, not command IDs, and are
         * not router keys. FUN_SUPPORT_BYOD_SPEAKER (0xB5) below is likewise a function index.
         */
        public static final int RESULT_FAILED = 101;

        //功能 idx (Speaker)
        public static final int FUN_SUPPORT_BYOD_SPEAKER = 0xB5;


        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // The receiver's end request 0x68 is not mapped, so it resolves to Message.class.
            sRouterMap = new HashMap<>();

            // The (int) cast is required: a byte argument cannot be boxed to the Integer key type,
            // so without it the call does not compile. Widening keeps the value, so 0x65 becomes
            // key 101.
            sRouterMap.put((int) COMMAND_ID_C2R_REQUEST_DEVICE_LIST, DeviceListRequest.class);
            sRouterMap.put((int) COMMAND_ID_R2C_RESPONSE_DEVICE_LIST, DeviceListResponse.class);
            sRouterMap.put((int) COMMAND_ID_C2R_REQUEST_PREPARE_SYNC, ByodPrepareRequest.class);
            sRouterMap.put((int) COMMAND_ID_R2C_RESPONSE_FUN_PREPARE, ByodFunResponse.class);
            sRouterMap.put((int) COMMAND_ID_C2R_REQUEST_CONTROL, ControlRequest.class);
        }
    }

    /**
     * Type 0x13. Its IDs carry S2M, M2S and R2C prefixes, and only two of the four are routed.
     */
    public static class ScreenGroup {
        /**
         * 支持投屏组功能
         */
        public static final int COMMAND_TYPE_SCREEN_GROUP = 0x13;
        /**
         * Neither 0x01 nor 0x02 is in the router map, so both resolve to Message.class.
         */
        public static final byte COMMAND_ID_S2M_REQUEST_START = 0x01;
        public static final byte COMMAND_ID_R2C_CLOSE_COPY = 0x02;
        public static final byte COMMAND_ID_M2S_REQUEST_CONTROL = 0x67;
        public static final byte COMMAND_ID_S2M_RELAY_CONFIG_SET = 0x09;


        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // The byte IDs are cast to int below for the same boxing reason as in Byod.
            sRouterMap = new HashMap<>();

            // The M2S control request 0x67 reuses SinglePort, the class BytelloCast uses for its
            // CTCP port report.
            sRouterMap.put((int) COMMAND_ID_M2S_REQUEST_CONTROL, SinglePort.class);
            sRouterMap.put((int) COMMAND_ID_S2M_RELAY_CONFIG_SET, RelayConfigRequest.class);
        }
    }

    /**
     * 音量控制
     */
    public static class VolumeControl {
        /**
         * Written in decimal, unlike the other command types: 21 is 0x15, which sits between
         * WildlyFileShare 0x14 and SharedWebApp 0x16. Each reply is the request ID plus 100 (1 to
         * 101 through 4 to 104). The change notice 105 has no matching request ID.
         */
        public static final int COMMAND_TYPE_VOLUME_CONTROL = 21;
        /**
         * C2R 设置音量
         */
        public static final int COMMAND_ID_C2R_SET_VOLUME = 1;
        /**
         * R2C 设置音量回包
         */
        public static final int COMMAND_ID_R2C_RESPONSE_SET_VOLUME = 101;
        /**
         * C2R 获取音量
         */
        public static final int COMMAND_ID_C2R_GET_VOLUME = 2;
        /**
         * R2C 获取音量回包
         */
        public static final int COMMAND_ID_R2C_RESPONSE_GET_VOLUME = 102;
        /**
         * C2R 开始音量监听
         */
        public static final int COMMAND_ID_C2R_START_VOLUME_MONITOR = 3;
        /**
         * R2C 开始音量监听回包
         */
        public static final int COMMAND_ID_R2C_RESPONSE_START_MONITOR = 103;
        /**
         * C2R 停止音量监听
         */
        public static final int COMMAND_ID_C2R_STOP_VOLUME_MONITOR = 4;
        /**
         * R2C 停止音量监听回包
         */
        public static final int COMMAND_ID_R2C_RESPONSE_STOP_MONITOR = 104;
        /**
         * R2C 音量变化通知
         */
        public static final int COMMAND_ID_R2C_VOLUME_CHANGED = 105;

        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;
        static {
            // Start and stop monitor requests share VolumeMonitorRequest, set and get replies
            // share VolumeResponse, and start and stop replies share VolumeMonitorResponse. In
            // each pair only the ID marks the operation. All nine IDs are mapped.
            sRouterMap = new HashMap<>();
            // SetVolumeRequest
            sRouterMap.put(COMMAND_ID_C2R_SET_VOLUME, VolumeSetRequest.class);
            // GetVolumeRequest
            sRouterMap.put(COMMAND_ID_C2R_GET_VOLUME, VolumeGetRequest.class);
            // StartVolumeMonitorRequest
            sRouterMap.put(COMMAND_ID_C2R_START_VOLUME_MONITOR, VolumeMonitorRequest.class);
            // StopVolumeMonitorRequest
            sRouterMap.put(COMMAND_ID_C2R_STOP_VOLUME_MONITOR, VolumeMonitorRequest.class);
            // SetVolumeResponse
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_SET_VOLUME, VolumeResponse.class);
            // GetVolumeResponse
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_GET_VOLUME, VolumeResponse.class);
            // StartVolumeMonitorResponse
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_START_MONITOR, VolumeMonitorResponse.class);
            // StopVolumeMonitorResponse
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_STOP_MONITOR, VolumeMonitorResponse.class);
            // VolumeChangedNotification
            sRouterMap.put(COMMAND_ID_R2C_VOLUME_CHANGED, VolumeChangedNotification.class);
        }
    }

    /**
     * Type 0x16 (22 in decimal). Replies are the request ID plus 100 (2 to 102, 3 to 103, 4 to
     * 104), 105 and 106 are session notices, and 5 is a client status report with no reply ID.
     * FUN_SUPPORT_WEBAPP (0xDD) at the end is a function index, not a router key. As a
     * compile-time constant, its place after the static block does not affect its value.
     */
    public static class SharedWebApp {
        /**
         * 共享 WebApp 功能
         */
        public static final int COMMAND_TYPE_SHARED_WEBAPP = 0x16;
        /**
         * 客户端查询 WebApp 列表
         */
        public static final int COMMAND_ID_C2R_QUERY_APP_LIST = 2;
        /**
         * 返回 WebApp 列表
         */
        public static final int COMMAND_ID_R2C_APP_LIST_RESPONSE = 102;
        /**
         * 客户端启动 App 监听
         */
        public static final int COMMAND_ID_C2R_START_APP_MONITOR = 3;
        /**
         * 客户端停止 App 监听
         */
        public static final int COMMAND_ID_C2R_STOP_APP_MONITOR = 4;
        /**
         * 客户端上报 App 状态
         */
        public static final int COMMAND_ID_C2R_CLIENT_WEBAPP_STATUS_CHANGE = 5;
        /**
         * 启动 App 监听响应
         */
        public static final int COMMAND_ID_R2C_RESPONSE_START_MONITOR = 103;
        /**
         * 停止 App 监听响应
         */
        public static final int COMMAND_ID_R2C_RESPONSE_STOP_MONITOR = 104;
        /**
         * Web 端启动共享会话通知
         */
        public static final int COMMAND_ID_R2C_APP_SESSION_STARTED = 105;
        /**
         * Web 端停止共享会话通知
         */
        public static final int COMMAND_ID_R2C_APP_SESSION_STOPPED = 106;
        /**
         * 路由 map
         */
        public static Map<Integer, Class> sRouterMap;

        static {
            // Unlike VolumeControl, start and stop each get their own request and response classes
            // here. All nine declared IDs are mapped, and none of them is 1.
            sRouterMap = new HashMap<>();

            sRouterMap.put(COMMAND_ID_C2R_QUERY_APP_LIST, QueryWebAppListRequest.class);
            sRouterMap.put(COMMAND_ID_R2C_APP_LIST_RESPONSE, WebAppListResponse.class);
            sRouterMap.put(COMMAND_ID_C2R_START_APP_MONITOR, StartAppMonitorRequest.class);
            sRouterMap.put(COMMAND_ID_C2R_STOP_APP_MONITOR, StopAppMonitorRequest.class);
            sRouterMap.put(COMMAND_ID_C2R_CLIENT_WEBAPP_STATUS_CHANGE, ClientWebAppStatusChange.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_START_MONITOR, StartAppMonitorResponse.class);
            sRouterMap.put(COMMAND_ID_R2C_RESPONSE_STOP_MONITOR, StopAppMonitorResponse.class);
            sRouterMap.put(COMMAND_ID_R2C_APP_SESSION_STARTED, AppSessionStartedNotification.class);
            sRouterMap.put(COMMAND_ID_R2C_APP_SESSION_STOPPED, AppSessionStoppedNotification.class);
        }

        /**
         * 功能 idx (shared_webapp)
         */
        public static final int FUN_SUPPORT_WEBAPP = 0xDD;
    }
}

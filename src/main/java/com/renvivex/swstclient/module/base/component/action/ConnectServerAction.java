/*
 * Names the events sent to and from the connect-server logic, and builds actions for them. Each
 * name is a fixed prefix plus a lowercase suffix, which makes it a unique string key. Each
 * constructor sets the type and decides which payload slot of the base Action to fill: an int in
 * arg1, a String in arg2, an Object in obj, or a protocol Message.
 */
package com.renvivex.swstclient.module.base.component.action;

import com.renvivex.easiair.protocol.Message;

/**
 * 作用：和ConnectServerLogic通信的Action
 */
public class ConnectServerAction<T> extends Action<T> {
    /**
     * Every name below starts with this prefix. So ACTION_RECEIVE here is
     * "ConnectServerLogic.action_receive" and differs from RemoteDesktopAction.ACTION_RECEIVE,
     * even though both end in the same suffix.
     */
    private static final String PREFIX = "ConnectServerLogic.";

    /**
     * Pairs with ACTION_REPORT_ADDITION_STATE_RESPONSE below; the two keys differ only by the
     * "_response" suffix.
     */
    public static final String ACTION_REPORT_ADDITION_STATE = PREFIX + "action_report_addition_state";

    public static final String ACTION_REPORT_ADDITION_STATE_RESPONSE = PREFIX + "action_report_addition_state_response";

    /**
     * 界面显示切换
     */
    public static final String ACTION_CONNECT_FRAGMENT_SHOW = PREFIX + "action_connect_fragment_show";

    /**
     * 黑板锁定状态变化
     */
    public static final String SERVER_LOCK_STATE_CHANGE = PREFIX + "server_lock_state_change";

    /**
     * 黑板已锁定的提示
     */
    public static final String SERVER_LOCKED_STATE_TOAST = PREFIX + "server_locked_state_toast";

    /**
     * 显示toast
     */
    public static final String SHOW_TOAST = PREFIX + "show_toast";

    /**
     * 退出投屏
     */
    @Deprecated
    public static final String ACTION_LOGOUT = PREFIX + "action_logout";

    /**
     * 退出投屏
     */
    @Deprecated
    public static final String ACTION_EXIT_DESKTOP_CAST = PREFIX + "action_exit_desktop_cast";

    /**
     * 网络变化
     */
    public static final String ACTION_NETWORK_CHANGED = PREFIX + "action_network_changed";

    /**
     * 上报状态
     */
    public static final String ACTION_REPORT_STATE = PREFIX + "action_report_state";

    /**
     * 上报正常状态
     */
    public static final String ACTION_REPORT_STATE_NORMAL = PREFIX + "action_report_state_normal";

    /**
     * 上报状态的回应
     */
    public static final String ACTION_REPORT_STATE_RESPONSE = PREFIX + "action_report_state_response";

    /**
     * 控制模式切换
     */
    public static final String ACTION_CONTROL_MODE_CHANGE = PREFIX + "action_control_mode_change";

    /**
     * 通知Client断开
     */
    public static final String ACTION_CLIENT_DISCONNECT = PREFIX + "action_client_disconnect";

    /**
     * 通知RemoteDesktop断开
     */
    public static final String ACTION_CLIENT_REMOTE_DESKTOP_DISCONNECT = PREFIX + "action_client_remote_desktop_disconnect";

    /**
     * 更新touch权限状态
     */
    public static final String ACTION_UPDATE_TOUCH_PERMISSION_STATE = PREFIX + "action_update_touch_permission_state";

    public static final String ACTION_FEATURE_STATE_CHANGED = PREFIX + "action_feature_state_changed";

    /**
     * 连接成功
     */
    public static final String ACTION_CONNECT_COMPLETE = PREFIX + "action_connect_complete";

    /**
     * 记录PIN码
     */
    public static final String ACTION_RECORD_PIN = PREFIX + "action_record_pin";

    public static final String ACTION_RECEIVE = PREFIX + "action_receive";

    /**
     * 改变锁定状态
     */
    public static final String CHANGE_SERVER_LOCK_STATE = PREFIX + "change_server_lock_state";

    public static final String ACTION_QUERY_WINDOW_LOCK = PREFIX + "action_query_window_lock";

    /**
     * 连接失败
     */
    public static final String ACTION_CONNECT_FAILED = PREFIX + "action_connect_failed";

    /**
     * 收到服务端断开指令
     */
    public static final String ACTION_SERVER_DISCONNECT = PREFIX + "action_server_disconnect";

    /**
     * 服务端锁屏
     */
    public static final String ACTION_SERVER_LOCK_WINDOW = PREFIX + "action_server_lock_window";

    /**
     * 获取接收端类型
     */
    public static final String ACTION_GET_RECEIVER_TYPE = PREFIX + "action_get_receiver_type";


    /**
     * 获取投屏截屏能力
     */
    public static final String ACTION_GRAB_SCREEN = PREFIX + "action_grab_screen";

    /**
     * 获取投屏截屏能力返回
     */
    public static final String ACTION_GRAB_SCREEN_REPORT = PREFIX + "action_grab_screen_report";

    /**
     * 获取socket 投屏窗口数量
     */
    public static final String ACTION_GET_WINDOW_NUM = PREFIX + "action_get_window_num";

    /**
     * socket 获取投屏窗口数量返回
     */
    public static final String ACTION_GET_WINDOW_NUM_RESPONSE = PREFIX + "action_get_window_num_response";

    /**
     * 显示截屏使用提示
     */
    public static final String ACTION_SHOW_GRAB_SCREEN_HINT = PREFIX + "action_show_grab_screen_hint";

    /**
     * socket 投屏窗口数量减少
     */
    public static final String ACTION_REDUCE_WINDOW_NUM = PREFIX + "action_reduce_window_num";

    /**
     * These three names share the "action_server_response_" stem and differ only in the outcome
     * suffix: success, failure or disconnect.
     */
    public static final String ACTION_SERVER_RESPONSE_SUCCESS = PREFIX + "action_server_response_success";

    public static final String ACTION_SERVER_RESPONSE_FAILURE = PREFIX + "action_server_response_failure";

    public static final String ACTION_SERVER_RESPONSE_DISCONNECT = PREFIX + "action_server_response_disconnect";

    /**
     * 通知投屏窗口数量
     */
    public static final String ACTION_SERVER_NOTIFY_WINDOW_NUM = PREFIX + "action_server_notify_window_num";

    /**
     * 通知receiver注册
     */
    public static final String ACTION_REGISTERED = PREFIX + "action_registered";

    /**
     * 发送消息
     */
    public static final String ACTION_REPORT_MSG = PREFIX + "action_report_msg";

    /**
     * 本地断开连接
     */
    public static final String ACTION_LOCAL_DISCONNECT = PREFIX + "action_local_disconnect";

    /**
     * 通话状态本地断开连接
     */
    public static final String ACTION_LOCAL_CALL_DISCONNECT = PREFIX + "action_local_call_disconnect";

    /**
     * 服务端授权
     */
    public static final String ACTION_SERVER_GRANT = PREFIX + "action_server_grant";

    /**
     * 服务端授权关闭
     */
    public static final String ACTION_EXIT_GRANT = PREFIX + "action_exit_grant";


    /**
     * Sets only the type; arg1, arg2, obj and message stay at whatever the base class starts them
     * with.
     */
    public ConnectServerAction(String type) {
        super(type);
    }

    /**
     * Stores an integer payload in arg1 after the base constructor has set the type.
     */
    public ConnectServerAction(String type, int arg1) {
        super(type);
        setArg1(arg1);
    }

    /**
     * Stores a string payload in arg2 after the base constructor has set the type.
     */
    public ConnectServerAction(String type, String arg2) {
        super(type);
        setArg2(arg2);
    }

    /**
     * Passes the protocol Message to the base constructor together with the type.
     * SharedWebappAction does this differently and attaches the message afterwards.
     */
    public ConnectServerAction(String type, Message message) {
        super(type, message);
    }

    /**
     * Fills two slots at once: a string in arg2 and an arbitrary object in obj.
     */
    public ConnectServerAction(String type, String arg2, Object obj) {
        super(type);
        setArg2(arg2);
        setObj(obj);
    }


    /**
     * Annotation type that holds four int constants, valued 1 to 4. Fields of an annotation type
     * are implicitly public static final, so they are read as ActionType.VALUE_1 and so on.
     */
    public @interface ActionType {
        int VALUE_1 = 1;
        int VALUE_2 = 2;
        int VALUE_3 = 3;
        int VALUE_4 = 4;
    }
}

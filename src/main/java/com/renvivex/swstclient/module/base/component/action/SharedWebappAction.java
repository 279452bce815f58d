/*
 * Lists the shared-web-app event names and builds actions for them, optionally carrying a protocol
 * Message. Unlike the other action classes here, the names have no class prefix, and the base
 * Action is used raw, without a type argument.
 */
package com.renvivex.swstclient.module.base.component.action;

import com.renvivex.easiair.protocol.Message;

/**
 * 共享网页Action
 */
public class SharedWebappAction extends Action {

    /**
     * 收到共享应用消息
     */
    public static final String SHARED_WEBAPP_RECEIVE = "action_shared_webapp_receive";

    /**
     * 共享网页结束
     */
    public static final String SHARED_WEBAPP_SESSION_STOPPED = "action_shared_webapp_session_stopped";

    /**
     * 共享网页因断开连接被动结束
     */
    public static final String SHARED_WEBAPP_SESSION_STOPPED_BY_DISCONNECT = "action_shared_webapp_session_stopped_by_disconnect";

    /**
     * 收到网页共享应用列表
     */
    public static final String SHARED_WEBAPP_APP_LIST_RECEIVED = "action_shared_webapp_app_list_received";

    /**
     * 获取网页共享应用列表出错
     */
    public static final String SHARED_WEBAPP_APP_LIST_ERROR = "action_shared_webapp_app_list_error";

    /**
     * 共享网页监听开始
     */
    public static final String SHARED_WEBAPP_MONITOR_STARTED = "action_shared_webapp_monitor_started";

    /**
     * 共享网页监听开始失败
     */
    public static final String SHARED_WEBAPP_MONITOR_START_FAILED = "action_shared_webapp_monitor_start_failed";

    /**
     * 共享网页监听结束
     */
    public static final String SHARED_WEBAPP_MONITOR_STOPPED = "action_shared_webapp_monitor_stopped";

    /**
     * 服务端开启共享
     */
    public static final String SHARED_WEBAPP_SESSION_STARTED = "action_shared_webapp_session_started";


    /**
     * Carries only the type, with no payload.
     */
    public SharedWebappAction(String type) {
        super(type);
    }

    /**
     * Sets the type through the one-argument base constructor, then attaches the Message with
     * setMessage. It does not use a two-argument super call.
     */
    public SharedWebappAction(String type, Message message) {
        super(type);
        setMessage(message);
    }
}

/*
 * Names the remote-desktop events as string keys starting with "RemoteDesktopLogic.". Each
 * constructor sets the type plus at most one payload: a protocol Message, a String in arg2 or an
 * int in arg1.
 */
package com.renvivex.swstclient.module.base.component.action;

import com.renvivex.easiair.protocol.Message;

/**
 * 远程桌面Action
 */
public class RemoteDesktopAction<T> extends Action<T> {

    /**
     * This prefix keeps these names apart from ConnectServerAction's. ACTION_RECEIVE has the same
     * suffix "action_receive" in both classes, and only the prefix separates them.
     */
    private static final String PREFIX = "RemoteDesktopLogic.";

    /**
     * 请求远程桌面
     */
    public static final String PREPARE_REQUEST = PREFIX + "prepare_request";

    /**
     * 开始远程桌面
     */
    public static final String START_REQUEST = PREFIX + "start_request";

    /**
     * 停止远程桌面
     */
    public static final String STOP_REQUEST = PREFIX + "stop_request";

    /**
     * 接收行为
     */
    public static final String ACTION_RECEIVE = PREFIX + "action_receive";

    /**
     * 退出远程桌面
     */
    public static final String QUIT = PREFIX + "quit";

    /**
     * 键盘
     */
    public static final String KEYBOARD = PREFIX + "keyboard";

    /**
     * 远程桌面超限
     */
    public static final String OUT_OF_LIMITATION = PREFIX + "out_of_limitation";

    /**
     * 超时
     */
    public static final String TIMEOUT = PREFIX + "timeout";

    /**
     * 成功
     */
    public static final String SUCCESS = PREFIX + "success";

    /**
     * 失败
     */
    public static final String FAIL = PREFIX + "fail";

    /**
     * Server deny and close outcomes, listed alongside SUCCESS, FAIL and TIMEOUT above.
     */
    public static final String ACTION_SERVER_DENY = PREFIX + "action_server_deny";

    public static final String ACTION_SERVER_CLOSE = PREFIX + "action_server_close";


    public static final String ACTION_MARK_STATE = PREFIX + "action_mark_state";

    public static final String ACTION_MARK_MODE = PREFIX + "action_mark_mode";

    /**
     * These names have no doc comment, but the key is still prefix plus suffix, for example
     * "RemoteDesktopLogic.request_key_frame".
     */
    public static final String REQUEST_KEY_FRAME = PREFIX + "request_key_frame";

    public static final String KEY_ACTION = PREFIX + "key_action";


    public static final String ANNOTATION = PREFIX + "annotation";

    /**
     * 远程桌面截屏
     */
    public static final String SCREENSHOT = PREFIX + "screenshot";

    /**
     * 远程桌面请求控制
     */
    public static final String REQUEST_CONTROL = PREFIX + "request_control";



    public RemoteDesktopAction(String type) {
        super(type);
    }

    /**
     * Hands the Message to the base constructor together with the type.
     */
    public RemoteDesktopAction(String type, Message message) {
        super(type, message);
    }

    public RemoteDesktopAction(String type, String arg2) {
        super(type);
        setArg2(arg2);
    }

    /**
     * Stores an int payload in arg1 after the type is set.
     */
    public RemoteDesktopAction(String type, int arg1) {
        super(type);
        setArg1(arg1);
    }
}

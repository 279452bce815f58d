/*
 * Names the update events under the "UpdateLogic." prefix. The constructors build actions that
 * carry nothing, a protocol Message, or an arbitrary object in obj.
 */
package com.renvivex.swstclient.module.base.component.action;

import com.renvivex.easiair.protocol.Message;

/**
 * 新版本升级Action
 */
public class UpdateAction extends Action {

    private static final String PREFIX = "UpdateLogic.";

    /**
     * 显示升级对话框
     */
    public static final String ACTION_SHOW_UPDATE_DIALOG = PREFIX + "action_show_update_dialog";

    /**
     * 显示升级页面提示
     */
    public static final String ACTION_SHOW_UPDATE_HINT = PREFIX + "action_show_update_hint";

    /**
     * 隐藏升级页面提示
     */
    public static final String ACTION_DISMISS_UPDATE_HINT = PREFIX + "action_dismiss_update_hint";


    public UpdateAction(String type) {
        super(type);
    }

    public UpdateAction(String type, Message message) {
        super(type, message);
    }

    /**
     * Puts an arbitrary payload in obj after the type is set.
     */
    public UpdateAction(String type, Object obj) {
        super(type);
        setObj(obj);
    }
}

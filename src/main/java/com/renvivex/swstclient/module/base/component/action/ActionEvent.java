package com.renvivex.swstclient.module.base.component.action;

import com.renvivex.easiair.protocol.Message;

/**
 * The action that the media and stream logics (AVLogic, BaseVideoStreamLogic) post.
 */
public class ActionEvent<T> extends Action<T> {

    /**
     * Observers filter on this class, so a CameraAction with the same name does not reach them.
     */
    public ActionEvent(String action) {
        super(action);
    }

    public ActionEvent(String action, Message message) {
        super(action, message);
    }
}

package com.renvivex.swstclient.module.base.component.action;

import com.renvivex.easiair.protocol.Message;

/**
 * The actions of CameraLogic (the camera stream): requests from the camera screen and the
 * receiver's answers.
 */
public class CameraAction<T> extends Action<T> {

    public CameraAction(String action) {
        super(action);
    }

    /**
     * The receiver's answer arrives with its protocol message attached.
     */
    public CameraAction(String action, Message message) {
        super(action, message);
    }
}

package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * A text the receiver sends to be shown.
 */
public class UndefinedMessage extends Message {

    /**
     * May be null when the payload has no message text.
     */
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * Carries a flexible message as JSON; its messageId tells which one.
 */
public class FlexibleMessage extends Message {

    /**
     * JSON text held as one string inside the message's own JSON, so Gson escapes it.
     */
    private String payload;

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}

package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/**
 * Text typed on the client for the receiver's focused input.
 */
public class InputText extends Message {

    /**
     * Sent as given; null and empty strings are not filtered here.
     */
    private String content;

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}

package com.renvivex.easiair.protocol.flexible;

/**
 * The JSON carried in a FlexibleMessage payload; messageId picks the concrete type.
 */
public class BaseFlexibleMessage {

    /**
     * Must match the subclass being sent, since the concrete type is picked by this value.
     */
    private int messageId;

    private String messageClass;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }
}

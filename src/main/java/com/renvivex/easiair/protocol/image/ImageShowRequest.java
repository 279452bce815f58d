package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.Message;

/**
 * Asks the receiver to show a photo that the client serves on port at the path uri.
 */
public class ImageShowRequest extends Message {

    /**
     * A path only; together with port it locates the photo on the client, not the receiver.
     */
    private String uri;

    private int port;

    private String name;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

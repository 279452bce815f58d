package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.Message;

/**
 * Asks the receiver to play a video (fileType 1) or audio (2) that the client serves on port at
 * the path uri; duration is in milliseconds.
 */
public class MediaTransformRequest extends Message {

    /**
     * A path only, served by the client on port; the receiver fetches from there.
     */
    private String uri;

    private int port;

    private String name;

    /**
     * Only 1 and 2 are defined; other values are stored without a check.
     */
    private int fileType;

    /**
     * Milliseconds, so a track of 3 min 20 s has duration 200000.
     */
    private long duration;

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

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}

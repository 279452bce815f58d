package com.renvivex.easiair.protocol.file;

import com.renvivex.easiair.protocol.Message;

/**
 * Asks the receiver to fetch a file the client serves on port; open 1 asks it to open the file.
 */
public class FileUploadRequest extends Message {

    /**
     * The receiver fetches the file from the port the client serves it on.
     */
    private String uri;

    private String name;

    private int port;

    /**
     * 1 asks the receiver to open the file once fetched.
     */
    private int open;

    /**
     * Stays null unless set, and Gson then leaves it out of the payload.
     */
    private String md5;

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpen(int open) {
        this.open = open;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public int getOpen() {
        return open;
    }

    public String getMd5() {
        return md5;
    }
}

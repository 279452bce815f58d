/*
 * One type carries both the receiver's file share offer and the client's answer to it: file name,
 * size, source, ports, client address, model name and a state. Every setter stores its value
 * without checks, and clientIp can be set but not read back here.
 */
package com.renvivex.easiair.protocol.file;

import com.renvivex.easiair.protocol.Message;

/**
 * A file share offered by the receiver, and the client's answer to it. fileName is Base64.
 */
public class FileTransferMessage extends Message {

    private String fileName;

    /**
     * A long, so sizes past 2,147,483,647 bytes, the int limit, still fit.
     */
    private long fileSize;

    private int source;

    private int serverPort;

    private int state;

    private String clientIp;

    private int clientPort;

    private String modelName;

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getModelName() {
        return modelName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getSource() {
        return source;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    /**
     * Expects the name already in Base64; nothing here encodes or decodes it.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}

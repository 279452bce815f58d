package com.renvivex.swstclient.module.document.model;

/**
 * A document to cast: its path (also its URL path on the phone's HTTP server), that server's
 * port, whether the receiver should open it (1) and its MD5.
 */
public class UploadParams {

    private final String filePath;
    private final int serverPort;
    /**
     * An int flag; DocumentListActivity passes 1.
     */
    private final int needOpen;
    private final String md5;

    /**
     * No checks are made: null or empty values are kept as given.
     */
    public UploadParams(String filePath, int serverPort, int needOpen, String md5) {
        this.filePath = filePath;
        this.serverPort = serverPort;
        this.needOpen = needOpen;
        this.md5 = md5;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getNeedOpen() {
        return needOpen;
    }

    public String getMd5() {
        return md5;
    }
}

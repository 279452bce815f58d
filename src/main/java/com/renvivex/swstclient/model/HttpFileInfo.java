package com.renvivex.swstclient.model;

import android.net.Uri;

/**
 * A file bound to the local HTTP server: its path (also its URL path), display name and type.
 */
public class HttpFileInfo {

    private final String filePath;
    private final String fileName;
    private final int fileType;
    private final Uri uri;

    public HttpFileInfo(String filePath, String fileName, int fileType, Uri uri) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileType = fileType;
        this.uri = uri;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileType() {
        return fileType;
    }
}

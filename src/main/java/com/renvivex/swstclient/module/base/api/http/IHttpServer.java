package com.renvivex.swstclient.module.base.api.http;

import java.io.IOException;

/**
 * A local HTTP server from which the receiver fetches the files bound to it (fileType 1 video,
 * 2 audio, others served as plain bytes).
 */
public interface IHttpServer {

    void start() throws IOException;

    void stopServer();

    boolean isAlive();

    boolean isStarting();

    /**
     * timeout bounds the wait. The result tells whether the server came up in time.
     */
    boolean waitForStartup(long timeout);

    void bindPlayObject(Object playObj, int objType);

    void bindPlayObjectWithoutPath(Object playObj, int objType);

    /**
     * fileType 1 is video and 2 is audio, as returned by VideoInfo and AudioInfo.getFileType. Any
     * other value is served as plain bytes.
     */
    void bindPlayObject(String filePath, String displayName, int fileType);

    String getBindFileName();

    String getBindFilePath();

    int getBindFileType();

    void setProgressListener(IHttpServerProgressListener listener);

    /**
     * How far the receiver has read into the served file, in percent.
     */
    interface IHttpServerProgressListener {
        void onProgress(int progress);
    }
}

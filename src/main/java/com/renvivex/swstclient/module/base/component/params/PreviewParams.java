package com.renvivex.swstclient.module.base.component.params;

/**
 * The receiver's request for a preview stream: where to send it and at what size.
 */
public class PreviewParams {

    private final int serverPort;
    private final int videoWidth;
    private final int videoHeight;

    /**
     * serverPort is where the preview stream is sent. The width and height are its frame size.
     */
    public PreviewParams(int serverPort, int videoWidth, int videoHeight) {
        this.serverPort = serverPort;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}

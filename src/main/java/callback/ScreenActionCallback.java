package callback;

/**
 * The screen-share side that the connect-mode manager calls: a start is requested (isAsk: the
 * receiver asked for the screen), or the receiver's preview closed.
 */
public interface ScreenActionCallback {

    /**
     * False means the start did not come from the receiver asking for the screen.
     */
    void onStartRequest(boolean isAsk);

    void onPreviewClosed();
}

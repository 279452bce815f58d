package connect;

/**
 * What the connect-mode manager tells the screen whose start waits for the receiver's answer.
 */
public interface ConnectCallback {

    /**
     * The user gave up waiting for the receiver's answer.
     */
    void onCancelRequest();

    /**
     * The receiver ended what the screen started (the user closed its refusal).
     */
    void onExitByServer();
}

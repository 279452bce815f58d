/*
 * Display control contract covering open and close, level and mute state, power, and refresh rate.
 * Three asynchronous-style operations report completion through the nested DoneCallback instead of
 * a return value.
 */
package app.device;

public interface DisplayController {
    int mapLevel(int value);

    boolean isOpen();

    void open();

    void close();

    void toggleWithCallback(boolean target, DoneCallback cb);

    boolean isBusy();

    int getLevel();

    boolean isReady();

    void waitReady(DoneCallback cb);

    void setMuted(boolean muted);

    boolean isMutedState();

    void setLevelValue(int level);

    boolean isBlank();

    void requestWake(DoneCallback cb);

    int getMaxLevel();

    void setPowerState(boolean on);

    int getRefreshRate();

    void setRefreshRate(int hz);

    /**
     * It has a single no-argument method, so a lambda or method reference can serve as the
     * callback.
     */
    interface DoneCallback {
        void onDone();
    }
}

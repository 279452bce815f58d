/*
 * Start, stop and integer-level operations that an implementation must supply.
 */
package app.device;

public interface ControlHandler {
    void start();

    void stop();

    void setLevel(int level);
}

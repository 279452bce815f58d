/*
 * Like Runnable, but run may throw any Throwable, including checked exceptions.
 */
package app.functional;

@FunctionalInterface
public interface ThrowingRunnable {
    void run() throws Throwable;
}

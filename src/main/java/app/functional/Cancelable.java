/*
 * A no-argument cancel action that may throw any Throwable.
 */
package app.functional;

@FunctionalInterface
public interface Cancelable {
    void cancel() throws Throwable;
}

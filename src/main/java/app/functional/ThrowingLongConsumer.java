/*
 * Consumes a primitive long without boxing and may throw any Throwable.
 */
package app.functional;

@FunctionalInterface
public interface ThrowingLongConsumer {
    void consume(long value) throws Throwable;
}

/*
 * Returns a boolean from evaluate, which may throw any Throwable.
 */
package app.functional;

@FunctionalInterface
public interface ThrowingBooleanSupplier {
    boolean evaluate() throws Throwable;
}

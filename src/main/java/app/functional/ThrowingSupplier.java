/*
 * Supplies a T from get, which may throw any Throwable.
 */
package app.functional;

@FunctionalInterface
public interface ThrowingSupplier<T> {
    T get() throws Throwable;
}

/*
 * Builds a T from an int index; create may throw any Throwable.
 */
package app.functional;

@FunctionalInterface
public interface ThrowingIntFunction<T> {
    T create(int index) throws Throwable;
}

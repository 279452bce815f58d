/*
 * One-argument consumer whose accept may throw checked exceptions or errors.
 */
package app.functional;

@FunctionalInterface
public interface ThrowingConsumer<T> {
    void accept(T t) throws Throwable;
}

/*
 * Two-argument boolean test with both parameters marked @Nullable; it may throw Throwable.
 */
package app.functional;

import androidx.annotation.Nullable;

@FunctionalInterface
public interface ThrowingBiPredicate<T1, T2> {
    boolean test(@Nullable T1 t1, @Nullable T2 t2) throws Throwable;
}

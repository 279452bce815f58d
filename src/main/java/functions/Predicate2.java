package functions;

import io.reactivex.functions.Predicate;

/**
 * The test that the app's components hand to an RxJava filter.
 */
public interface Predicate2<T> extends Predicate<T> {
}

package functions;

import io.reactivex.functions.Consumer;

/**
 * The consumer that the app's components hand to the event bus: an RxJava Consumer that may be
 * written as a lambda.
 */
public interface Consumer2<T> extends Consumer<T> {
}

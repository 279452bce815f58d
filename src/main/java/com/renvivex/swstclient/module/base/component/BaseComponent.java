package com.renvivex.swstclient.module.base.component;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

/**
 * A logic component: its subscriptions go into mCompositeDisposable and end in removeObserver().
 */
public abstract class BaseComponent implements Component {

    protected CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    public void removeObserver() {
        // clear, not dispose, so the same container takes new subscriptions after a later
        // registerObserver.
        mCompositeDisposable.clear();
    }

    /**
     * The bus actions of the given class and names, delivered on the main thread.
     */
    protected <T> Observable<T> createDefaultObservable(Class<T> clazz, String[] actions) {
        // Delivery on the main thread lets consumers touch views directly.
        return EventBus.observe(clazz, actions).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The bus actions of the given class and names as a Flowable that buffers what the main thread
     * has not yet handled, delivered on the main thread.
     */
    protected <T> Flowable<T> createDefaultFlowable(Class<T> clazz, String[] actions) {
        // BUFFER drops no action. If the main thread falls behind, the buffer grows without bound.
        return EventBus.observe(clazz, actions).toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Wraps the consumer so that an exception it throws is logged instead of ending the
     * subscription.
     */
    protected <T> Consumer<T> createDefaultParamsConsumer(Consumer consumer) {
        // The consumer is raw, so the value reaches it without a type check. An exception is
        // logged, but an Error still ends the subscription.
        return EventBus.wrapConsumer(consumer);
    }
}

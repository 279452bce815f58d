package com.renvivex.swstclient.module.base.component;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.action.Action;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app's one event bus: actions are posted here and observed, by class and action name, as
 * Observables.
 */
public class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    /**
     * toSerialized lets post() be called from several threads at once. A PublishSubject gives each
     * observer only the actions posted after it subscribed.
     */
    private final Subject<Action> bus = PublishSubject.<Action>create().toSerialized();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void post(Action action) {
        // Observers get the action on the poster's thread unless they switch threads themselves.
        bus.onNext(action);
    }

    /**
     * The actions of the given class whose name is one of the given names (any name if none given).
     */
    public static <T> Observable<T> observe(Class<T> clazz, String... actions) {
        // The names are copied to a set once, when observe is called. An empty set lets every
        // action of the class through.
        Set<String> names = new HashSet<>(Arrays.asList(actions));
        return INSTANCE.bus
                .filter(action -> clazz.isInstance(action) && (names.isEmpty() || names.contains(action.getAction())))
                .map(clazz::cast);
    }

    /**
     * Wraps an observer's consumer so that an exception it throws is logged and its subscription
     * stays alive for the next action.
     */
    @SuppressWarnings("unchecked")
    public static <T> Consumer<T> wrapConsumer(Consumer consumer) {
        return value -> {
            try {
                consumer.accept(value);
            } catch (Exception e) {
                XLog.errorWithThrowable("EventBus", "observer failed on " + value, e);
            }
        };
    }
}

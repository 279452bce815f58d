package com.renvivex.swstclient.module.base.component;

/**
 * Something that subscribes to the event bus while it is registered.
 */
public interface Component {

    /**
     * Subscribe here. removeObserver must end everything this started.
     */
    void registerObserver();

    void removeObserver();
}

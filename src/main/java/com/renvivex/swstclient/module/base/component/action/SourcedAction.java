package com.renvivex.swstclient.module.base.component.action;

/**
 * An action that names where its subject came from; the source travels in arg1, where its
 * readers look for it.
 */
public class SourcedAction<T> extends Action<T> {

    public SourcedAction(String action) {
        super(action);
    }

    public void setSource(int source) {
        // The source goes into arg1, where its readers look for it.
        setArg1(source);
    }
}

package com.renvivex.swstclient.module.base.component.action;

/**
 * An action asking a logic component to do something, or its answer: an int argument travels in
 * arg1, a text in arg2.
 */
public class ActionRequest<T> extends Action<T> {

    public ActionRequest(String action) {
        super(action);
    }

    /**
     * The int argument goes into arg1 and the text into arg2, where readers of a request look.
     */
    public ActionRequest(String action, int arg1) {
        super(action);
        setArg1(arg1);
    }

    public ActionRequest(String action, String arg2) {
        super(action);
        setArg2(arg2);
    }
}

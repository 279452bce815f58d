/*
 * The action name is fixed when the action is built, and EventBus.observe matches it against the
 * names a subscriber asked for. Every other slot is mutable and stays at its default (0 or null)
 * until a setter fills it. The subclasses only add constructors or extra fields on top of these
 * slots.
 */
package com.renvivex.swstclient.module.base.component.action;

import com.renvivex.easiair.protocol.Message;

/**
 * What the event bus carries: an action name plus its optional arguments.
 */
public class Action<T> {

    private final String action;
    /**
     * Defaults to 0, so a reader cannot tell an unset arg1 from a sent 0.
     */
    private int arg1;
    private String arg2;
    private Object obj;
    private Message message;
    private T params;

    public Action(String action) {
        this.action = action;
    }

    public Action(String action, Message message) {
        this(action);
        this.message = message;
    }

    public String getAction() {
        return action;
    }

    public int getArg1() {
        return arg1;
    }

    public void setArg1(int arg1) {
        this.arg1 = arg1;
    }

    public String getArg2() {
        return arg2;
    }

    public void setArg2(String arg2) {
        this.arg2 = arg2;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public T getParams() {
        return params;
    }

    public void setParams(T params) {
        this.params = params;
    }

    /**
     * Leaves out obj, message and params; EventBus logs this text when an observer throws.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + action + ", arg1=" + arg1 + ", arg2=" + arg2 + "}";
    }
}

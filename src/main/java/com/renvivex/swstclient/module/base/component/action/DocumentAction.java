package com.renvivex.swstclient.module.base.component.action;

/**
 * The document list's actions: LOAD asks for the list, ITEM carries the files found so far, LIST
 * the whole list sorted.
 */
public class DocumentAction<T> extends Action<T> {

    /**
     * Observers subscribe by these exact values, so renaming one cuts off its subscribers.
     */
    public static final String LOAD = "DocumentListLogic.action_load";
    public static final String ITEM = "DocumentListLogic.action_item";
    public static final String LIST = "DocumentListLogic.action_list";

    public DocumentAction(String action) {
        super(action);
    }
}

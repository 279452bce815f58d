/*
 * Listener over untyped items, with an acceptance filter and added, removed and changed
 * notifications.
 */
package app.device;

public interface ObjectListener {
    void notifyAdded(Object item);

    boolean shouldAccept(Object item);

    void notifyRemoved(Object item);

    void notifyChanged(Object item);
}

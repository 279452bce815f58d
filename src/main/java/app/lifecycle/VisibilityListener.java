/*
 * Callback pair for a component being hidden and being shown.
 */
package app.lifecycle;

public interface VisibilityListener {
    void onHide();

    void onShow();
}

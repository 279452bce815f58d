/*
 * Single-method hook for asking an implementer to refresh itself.
 */
package app.screen;

public interface Refreshable {
    void refresh();
}

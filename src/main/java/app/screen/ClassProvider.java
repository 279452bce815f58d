/*
 * Returns a Class of unknown type, chosen by each implementer.
 */
package app.screen;

public interface ClassProvider {
    Class<?> getTargetClass();
}

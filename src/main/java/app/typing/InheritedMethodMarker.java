/*
 * Method-only marker annotation with no elements, retained at runtime so reflection can detect it
 * on methods.
 */
package app.typing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
@Inherited
public @interface InheritedMethodMarker {
}

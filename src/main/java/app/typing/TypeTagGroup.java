/*
 * Same shape as TypeTag: runtime-retained, documented, used on type uses and type parameters, with
 * a required string array.
 */
package app.typing;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface TypeTagGroup {
    String[] value();
}

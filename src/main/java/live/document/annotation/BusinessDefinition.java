package live.document.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type whose public static final String constants name businesses. Kept in the class
 * files, where the scanner reads it.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface BusinessDefinition {
    int order() default 0;

    String baseBusiness() default "";
}

package live.document.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a method for the call trees and mind maps. Kept in the class files, where the scanner
 * reads it.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Doc {
    String value();

    /**
     * A root method starts a call tree.
     */
    boolean root() default false;

    String[] chapters() default {};

    boolean childrenVisible() default true;
}

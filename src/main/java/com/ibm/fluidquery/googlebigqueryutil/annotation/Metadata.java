/*
 * Annotation carrying descriptive labels for constructors, methods and types; with CLASS retention
 * it is recorded in class files but is not readable through reflection at runtime.
 */
package com.ibm.fluidquery.googlebigqueryutil.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( { ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.CLASS)
public @interface Metadata {
    String label();

    String description();

    String category() default "";

    String group() default "";

    String author();
}

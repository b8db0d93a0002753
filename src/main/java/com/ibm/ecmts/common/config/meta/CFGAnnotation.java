/*
 * Runtime-retained annotation for methods or other annotations that tags a configuration property
 * with hidden, advanced, editable, cascading and restart flags, a type, a scope, a subsystem,
 * validator classes and a description. By default a property is visible, editable, cascading and
 * needs a restart, with OBJECT type, ALL scope and SERVER subsystem.
 */
package com.ibm.ecmts.common.config.meta;

import com.ibm.ecmts.common.config.validation.NullableValidator;
import com.ibm.ecmts.common.config.validation.StateValidator;
import com.ibm.ecmts.common.config.validation.TypeValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target( { ElementType.ANNOTATION_TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface CFGAnnotation {

    enum Scope { ALL, SYSTEM, COLLECTION }

    enum PropertyType { OBJECT, XML, PATH, LINK }

    enum SubSystem { SERVER, QUERY, INDEX }

    boolean hidden() default false;

    boolean advanced() default false;

    boolean editable() default true;

    boolean cascading() default true;

    boolean restart() default true;

    PropertyType type() default PropertyType.OBJECT;

    Scope scope() default Scope.ALL;

    SubSystem subSystem() default SubSystem.SERVER;

    // Setting validators replaces this whole list rather than adding to it, as getMaxTextSize
    // does.
    @SuppressWarnings("rawtypes")
    Class[] validators() default { TypeValidator.class, StateValidator.class, NullableValidator.class };

    String description() default "This is a description of the property";
}

/*
 * Runtime field annotation for a many-to-one mapping, holding an optional column name that is
 * empty by default.
 */
package com.cyderix.common.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ManyToOne {
    String column() default "";
}

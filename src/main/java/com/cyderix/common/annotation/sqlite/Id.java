/*
 * Runtime field annotation that marks a field as the table's primary key, with an optional column
 * name that defaults to empty.
 */
package com.cyderix.common.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
    /**
     * 数据表主键
     */
    String column() default "";
}

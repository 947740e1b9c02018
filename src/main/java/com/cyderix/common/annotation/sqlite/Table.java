/*
 * Runtime class annotation that gives the required database table name for the annotated type.
 */
package com.cyderix.common.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * 数据表的名称
     */
    String name();
}

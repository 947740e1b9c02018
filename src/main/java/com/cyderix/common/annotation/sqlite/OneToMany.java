/*
 * Runtime field annotation whose required manyColumn names the column on the many side that maps
 * to the one side's main column.
 */
package com.cyderix.common.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OneToMany {
    /**
     * many关联Column
     * @return 映射到one的main列
     */
    String manyColumn();
}

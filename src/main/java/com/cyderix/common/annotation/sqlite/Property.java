package com.cyderix.common.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 默认情况，类中所有的字段均映射成一个表的字段
 * 当类与表字段不一致的情况下进行设置
 */
@Target(value = ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
    /**
     * 数据表字段名
     */
    String column() default "";

    /**
     * 默认值
     * 格式为 Integer:1; Float:1.0d; String:'this is string';
     * Boolean:0 || 1 ;
     * @return 默认值
     */
    String defaultValue() default "";

}

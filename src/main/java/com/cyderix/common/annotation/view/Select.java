package com.cyderix.common.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 设置按钮的选中或者未选中 读取字段为 boolean
 */
@Target(value = ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Select {
    /**
     * 不选中的色值
     *
     * @return 色值
     */
    String noSelected() default "";

    /**
     * 选中的色值
     *
     * @return 色值
     */
    String selected();
}

/*
 * Field annotation listing allowed String values; RUNTIME retention makes it readable through
 * reflection.
 */
package com.netease.yunxin.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标示一个string限定值域
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Keep
public @interface StringDef {

    /**
     * An empty array by default.
     */
    @Keep
    String[] value() default {};

}

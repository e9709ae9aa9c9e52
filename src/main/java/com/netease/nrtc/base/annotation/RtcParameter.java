/*
 * Runtime-visible field annotation, itself marked with MetaAnnotation, that tags a parameter field
 * with ids, names, a type and an enabled flag.
 */
package com.netease.nrtc.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 参数成员声明注解
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@MetaAnnotation
public @interface RtcParameter {
    int[] ids() default {};
    String[] names() default {};
    /**
     * The only element without a default, so every use of this annotation must set it.
     */
    Class type();
    boolean enabled() default false;
}

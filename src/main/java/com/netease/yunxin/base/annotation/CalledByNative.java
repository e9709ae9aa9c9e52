/*
 * Marks methods and constructors that the JNI layer calls; CLASS retention keeps the mark out of
 * runtime reflection.
 */
package com.netease.yunxin.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Native api java接口注解，注解该方法会被jni层调用
 */
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.CLASS)
public @interface CalledByNative {

    // Optional text, empty by default.
    String value() default "";

}

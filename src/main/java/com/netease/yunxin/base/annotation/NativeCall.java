/*
 * Marks a native API method that Java implements; CLASS retention hides it from runtime
 * reflection.
 */
package com.netease.yunxin.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JNI Native api 接口定义，java实现该api.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface NativeCall {

    /**
     * Optional text, empty by default.
     */
    String value() default "";

}

package com.netease.yunxin.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class or member that must keep its name, because native code or reflection finds it
 * by that name.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}

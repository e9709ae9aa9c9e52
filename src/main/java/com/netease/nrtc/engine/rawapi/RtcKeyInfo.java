package com.netease.nrtc.engine.rawapi;

import com.netease.yunxin.base.annotation.AccessPolicy;
import com.netease.yunxin.base.annotation.Privilege;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter key of RtcParameters: its value type, the values it may take, who may
 * use it, whether it may change during a session and whether it may be set.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RtcKeyInfo {
    Class<?> type();

    int[] intValues() default {};

    String[] stringValues() default {};

    Privilege privilege() default Privilege.PUBLIC;

    boolean runtimeSupported() default false;

    AccessPolicy accessPolicy() default AccessPolicy.WRITE;
}

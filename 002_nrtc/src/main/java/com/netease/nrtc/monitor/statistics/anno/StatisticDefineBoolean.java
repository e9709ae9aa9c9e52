/*
 * Runtime annotation on methods that declares a named boolean statistic and its default, which
 * StatisticFieldFactory turns into a BooleanStatisticField.
 */
package com.netease.nrtc.monitor.statistics.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@com.netease.nrtc.base.annotation.Keep
public @interface StatisticDefineBoolean {
    String name();
    boolean value();
}

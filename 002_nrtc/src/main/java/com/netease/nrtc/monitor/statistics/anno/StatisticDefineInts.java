/*
 * Runtime annotation on methods that declares a named int-array statistic; StatisticFieldFactory
 * passes its int value to IntsStatisticField as the JSON layout mode.
 */
package com.netease.nrtc.monitor.statistics.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@com.netease.nrtc.base.annotation.Keep
public @interface StatisticDefineInts {
    String name();
    int value();
}

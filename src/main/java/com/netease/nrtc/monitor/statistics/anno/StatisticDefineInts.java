/*
 * Marks an interface method as a statistic with a JSON key and an int default. It has the same
 * members as StatisticDefineInt and differs only in its type.
 */
package com.netease.nrtc.monitor.statistics.anno;

import com.netease.yunxin.base.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Keep
public @interface StatisticDefineInts {
    /**
     * @return json字段名
     */
    String key();

    /**
     * @return 默认值
     */
    int defaultValue();
}

/*
 * Marks an interface method as an int statistic with a JSON key and a default. RUNTIME retention
 * lets StatsProxyGroup read it reflectively.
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
public @interface StatisticDefineInt {
    /**
     * @return json字段名
     */
    String key();

    /**
     * @return 默认值
     */
    int defaultValue();
}

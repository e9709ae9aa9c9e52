/*
 * Maps a statistic-definition annotation to the matching StatisticField subclass. It carries over
 * the annotation's name, and passes its value as the initial value, or as the JSON mode for the
 * int-array kind.
 */
package com.netease.nrtc.monitor.statistics.anno;

import java.lang.annotation.Annotation;

public class StatisticFieldFactory {

    /**
     * Tests the six known annotation types in turn. Any other annotation, or null, fails every
     * instanceof test and yields null, so callers must skip null results.
     */
    public static StatisticField create(Annotation annotation){
        if (annotation instanceof StatisticDefineInt) {
            StatisticDefineInt anno = (StatisticDefineInt) annotation;
            return new IntStatisticField(anno.name(), anno.value());
        } else if (annotation instanceof StatisticDefineBoolean) {
            StatisticDefineBoolean anno = (StatisticDefineBoolean) annotation;
            return new BooleanStatisticField(anno.name(), anno.value());
        } else if (annotation instanceof StatisticDefineLong) {
            StatisticDefineLong anno = (StatisticDefineLong) annotation;
            return new LongStatisticField(anno.name(), anno.value());
        } else if (annotation instanceof StatisticDefineString) {
            StatisticDefineString anno = (StatisticDefineString) annotation;
            return new StringStatisticField(anno.name(), anno.value());
        } else if (annotation instanceof StatisticDefineFloat) {
            StatisticDefineFloat anno = (StatisticDefineFloat) annotation;
            return new FloatStatisticField(anno.name(), anno.value());
        } else if (annotation instanceof StatisticDefineInts) {
            StatisticDefineInts anno = (StatisticDefineInts) annotation;
            // Here the annotation value is a mode, not a default; the int-array field always
            // starts with a null initial value.
            return new IntsStatisticField(anno.name(), anno.value());
        }
        return null;
    }
}

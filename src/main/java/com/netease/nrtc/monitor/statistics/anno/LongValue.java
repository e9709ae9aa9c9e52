/*
 * Long statistic set from the first argument of a proxy call and stored in a Parcel as an
 * eight-byte long; only null counts as empty, so zero is kept.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * Long型统计值
 */
public final class LongValue extends StatisticValue<Long> {

    public LongValue(String key, Long defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public final void setFromArgs(Object[] args) {
        setValue((Long)args[0]);
    }

    @Override
    public final void writeToParcel(Parcel parcel) {
        parcel.writeLong(getValue());
    }

    @Override
    protected final boolean isEmptyValue(Long value) {
        return value == null;
    }

    @Override
    public final Long readFromParcel(Parcel parcel) {
        return parcel.readLong();
    }
}

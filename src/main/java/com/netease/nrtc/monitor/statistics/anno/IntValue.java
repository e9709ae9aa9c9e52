/*
 * Integer statistic set from the first argument of a proxy call and stored in a Parcel as a
 * four-byte int; only null counts as empty, so zero is kept.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * 整型统计值
 */
public final class IntValue extends StatisticValue<Integer> {

    public IntValue(String key, Integer defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public final void setFromArgs(Object[] args) {
        setValue((Integer)args[0]);
    }

    @Override
    public final void writeToParcel(Parcel parcel) {
        parcel.writeInt(getValue());
    }

    @Override
    protected final boolean isEmptyValue(Integer value) {
        return value == null;
    }

    @Override
    public final Integer readFromParcel(Parcel parcel) {
        return parcel.readInt();
    }
}

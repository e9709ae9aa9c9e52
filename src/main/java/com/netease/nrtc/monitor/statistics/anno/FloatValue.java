/*
 * Float statistic set from a proxy call's argument and stored in a Parcel as a four-byte float;
 * only null counts as empty.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * Float型统计值
 */
public final class FloatValue extends StatisticValue<Float> {

    public FloatValue(String key, Float defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public final void setFromArgs(Object[] args) {
        // Only the first argument is used; any others are ignored.
        setValue((Float)args[0]);
    }

    @Override
    public final void writeToParcel(Parcel parcel) {
        parcel.writeFloat(getValue());
    }

    @Override
    protected final boolean isEmptyValue(Float value) {
        return value == null;
    }

    @Override
    public final Float readFromParcel(Parcel parcel) {
        return parcel.readFloat();
    }
}

/*
 * Boolean statistic stored in a Parcel as one byte; only null counts as empty, so false is kept
 * rather than replaced by the default.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * 布尔型统计值
 */
public final class BooleanValue extends StatisticValue<Boolean> {

    public BooleanValue(String key, Boolean defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public final void setFromArgs(Object[] args) {
        setValue((Boolean)args[0]);
    }

    @Override
    public final void writeToParcel(Parcel parcel) {
        parcel.writeByte((byte)(getValue() ? 1 : 0));
    }

    @Override
    protected final boolean isEmptyValue(Boolean value) {
        return value == null;
    }

    @Override
    public final Boolean readFromParcel(Parcel parcel) {
        // Any byte other than 1 reads back as false.
        return parcel.readByte() == 1;
    }
}

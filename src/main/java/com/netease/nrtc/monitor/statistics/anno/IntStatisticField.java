package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * Integer statistic stored in a Parcel with writeInt and read back with readInt; only null counts
 * as empty, so 0 is kept as a real value.
 */
public class IntStatisticField extends StatisticField<Integer> {
    public IntStatisticField(String name, Integer initialValue) {
        super(name, initialValue);
    }

    @Override
    public void setValues(Object[] fieldResults) {
        set((Integer) fieldResults[0]);
    }

    @Override
    public void writeParcel(Parcel dst) {
        // Unboxing get() requires a non-null value or initial value.
        dst.writeInt(get());
    }

    @Override
    public Integer readParcel(Parcel dst) {
        return readInt(dst);
    }

    public Integer readInt(Parcel dst) {
        return dst.readInt();
    }

    @Override
    protected boolean isEmptyValue(Integer integer) {
        return isNullValue(integer);
    }

    protected boolean isNullValue(Integer integer) {
        return integer == null;
    }
}

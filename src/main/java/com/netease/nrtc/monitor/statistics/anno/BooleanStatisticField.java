/*
 * Boolean statistic stored in a Parcel as one byte, 1 for true and 0 for false; only null counts
 * as empty.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

public class BooleanStatisticField extends StatisticField<Boolean> {
    public BooleanStatisticField(String name, Boolean initialValue) {
        super(name, initialValue);
    }

    @Override
    public void setValues(Object[] fieldResults) {
        set((Boolean) fieldResults[0]);
    }

    @Override
    public void writeParcel(Parcel dst) {
        // Unboxing get() requires a non-null value or initial value.
        dst.writeByte((byte) (get() ? 1 : 0));
    }

    @Override
    public Boolean readParcel(Parcel dst) {
        return readBoolean(dst);
    }

    public Boolean readBoolean(Parcel dst) {
        // Any byte but 1 reads as false.
        return dst.readByte() == 1;
    }

    @Override
    protected boolean isEmptyValue(Boolean aBoolean) {
        return isNullValue(aBoolean);
    }

    protected boolean isNullValue(Boolean aBoolean) {
        return aBoolean == null;
    }
}

package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * Long statistic stored in a Parcel with writeLong and read back with readLong; only null counts
 * as empty, so 0 is a real value.
 */
public class LongStatisticField extends StatisticField<Long> {
    public LongStatisticField(String name, Long initialValue) {
        super(name, initialValue);
    }

    /**
     * Uses only fieldResults[0], which must be a Long or the cast throws; writeParcel later
     * unboxes it.
     */
    @Override
    public void setValues(Object[] fieldResults) {
        set((Long) fieldResults[0]);
    }

    @Override
    public void writeParcel(Parcel dst) {
        dst.writeLong(get());
    }

    @Override
    public Long readParcel(Parcel dst) {
        return readLong(dst);
    }

    public Long readLong(Parcel dst) {
        return dst.readLong();
    }

    @Override
    protected boolean isEmptyValue(Long aLong) {
        return isNullValue(aLong);
    }

    protected boolean isNullValue(Long aLong) {
        return aLong == null;
    }
}

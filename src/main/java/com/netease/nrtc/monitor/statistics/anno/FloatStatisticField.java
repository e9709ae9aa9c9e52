package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * Float statistic stored in a Parcel with writeFloat and read back with readFloat; only null
 * counts as empty, so 0.0 is kept as a real value.
 */
public class FloatStatisticField extends StatisticField<Float> {
    public FloatStatisticField(String name,Float initialValue) {
        super(name, initialValue);
    }

    @Override
    public void setValues(Object[] fieldResults) {
        set((Float) fieldResults[0]);
    }

    @Override
    public void writeParcel(Parcel dst) {
        // Unboxing get() requires a non-null value or initial value.
        dst.writeFloat(get());
    }

    @Override
    public Float readParcel(Parcel dst) {
        return readFloat(dst);
    }

    public Float readFloat(Parcel dst) {
        return dst.readFloat();
    }

    @Override
    protected boolean isEmptyValue(Float aFloat) {
        return isNullValue(aFloat);
    }

    protected boolean isNullValue(Float aFloat) {
        return aFloat == null;
    }
}

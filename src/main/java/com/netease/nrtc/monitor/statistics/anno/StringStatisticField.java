/*
 * String statistic stored in a Parcel with writeString and readString; TextUtils.isEmpty makes
 * both null and a zero-length string count as empty.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;
import android.text.TextUtils;

public class StringStatisticField extends StatisticField<String> {
    public StringStatisticField(String name, String initialValue) {
        super(name, initialValue);
    }

    @Override
    public void setValues(Object[] fieldResults) {
        set((String) fieldResults[0]);
    }

    @Override
    public void writeParcel(Parcel dst) {
        dst.writeString(get());
    }

    @Override
    public String readParcel(Parcel dst) {
        return readString(dst);
    }

    public String readString(Parcel dst) {
        return dst.readString();
    }

    @Override
    protected boolean isEmptyValue(String s) {
        return isNullValue(s);
    }

    protected boolean isNullValue(String s) {
        // Because of this, get() reports the initial value whenever the stored string has no
        // characters.
        return TextUtils.isEmpty(s);
    }
}

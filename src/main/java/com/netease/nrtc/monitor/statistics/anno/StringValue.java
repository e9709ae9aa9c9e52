/*
 * String statistic written with writeString and read back with readString.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;
import android.text.TextUtils;

/**
 * 字符串型统计值
 */
public final class StringValue extends StatisticValue<String> {

    public StringValue(String key, String defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public final void setFromArgs(Object[] args) {
        setValue((String)args[0]);
    }

    @Override
    public final void writeToParcel(Parcel parcel) {
        parcel.writeString(getValue());
    }

    @Override
    protected final boolean isEmptyValue(String value) {
        // TextUtils.isEmpty treats null and "" alike, so getValue replaces an empty string with
        // the default, and writeToParcel writes that default instead.
        return TextUtils.isEmpty(value);
    }

    @Override
    public final String readFromParcel(Parcel parcel) {
        return parcel.readString();
    }
}

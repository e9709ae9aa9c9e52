/*
 * Base for one named statistic, holding a key, a default and a current value; each type supplies
 * its own Parcel write and read and its JSON output.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

/**
 * 统计值
 *
 * @param <T> 统计值类型
 */
public abstract class StatisticValue<T> {

    public String key;

    public T defaultValue;

    public T currentValue;

    StatisticValue(String key, T defaultValue) {
        this.defaultValue = defaultValue;
        this.key = key;
    }

    /**
     * 从参数中设定统计值
     *
     * @param args 统计信息参数
     */
    public abstract void setFromArgs(Object[] args);

    public final void setValue(T value) {
        if (isEmptyValue(value)) {
            this.currentValue = defaultValue;
        }
        this.currentValue = value;
    }

    /**
     * A current value the subclass judges empty falls back to the default; for example, a
     * StringValue holding "" returns its default.
     */
    public final T getValue() {
        if (isEmptyValue(currentValue)) {
            return defaultValue;
        }
        return currentValue;
    }

    public abstract void writeToParcel(Parcel parcel);

    public abstract T readFromParcel(Parcel parcel);

    /**
     * Reads one value from the parcel and appends it as a single element.
     */
    public void putToJson(JSONArray array, Parcel parcel) {
        array.put(readFromParcel(parcel));
    }

    public final boolean isEmpty() {
        return isEmptyValue(getValue());
    }

    protected abstract boolean isEmptyValue(T value);
}

/*
 * Base for one named statistic of type T that keeps a current value and an initial value;
 * subclasses define emptiness, Parcel encoding and how setValues unpacks raw results.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

public abstract class StatisticField<T> {
    private T value;
    private T initialValue;

    private String name;

    StatisticField(String name, T initialValue) {
        this.initialValue = initialValue;
        this.name = name;
    }

    public abstract void setValues(Object[] fieldResults);

    public final void set(T value) {
        if (isEmptyValue(value)) {
            this.value = initialValue;
        }
        this.value = value;
    }

    // empty values fall back to the initial value
    public final T get() {
        if (isEmptyValue(value)) {
            return initialValue;
        }
        return value;
    }

    public final void reset() {
        value = initialValue;
    }

    public String getName() {
        return name;
    }

    public abstract void writeParcel(Parcel dst);

    public abstract T readParcel(Parcel dst);

    /**
     * Consumes the next value from src and appends it as one element of arrayDst.
     */
    public void writeJson(JSONArray arrayDst, Parcel src) {
        T t = readParcel(src);
        arrayDst.put(t);
    }

    /**
     * True only when both the stored value and the initial value are empty, since get()
     * substitutes the initial one.
     */
    public final boolean isEmpty() {
        T t = get();
        return isEmptyValue(t);
    }

    protected abstract boolean isEmptyValue(T t);
}

/*
 * Int array statistic whose mode decides how each decoded array enters the JSON output; null and
 * zero-length arrays count as empty.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

/**
 * 若干整型统计值
 */
public final class IntArrayValue extends StatisticValue<int[]> {

    private int mode;

    public IntArrayValue(String key, int mode) {
        // The default is null, so an empty array goes out as a null array, which createIntArray
        // reads back as null and putToJson skips.
        super(key, null);
        this.mode = mode;
    }

    @Override
    public final void setFromArgs(Object[] args) {
        setValue((int[])args[0]);
    }

    @Override
    public final void writeToParcel(Parcel parcel) {
        parcel.writeIntArray(getValue());
    }

    @Override
    public final void putToJson(JSONArray array, Parcel parcel) {
        int[] value;
        if ((value = parcel.createIntArray()) != null) {
            // 0: 平铺到数组中；1: 作为子数组追加
            if (mode == 0) {
                for (int i : value) {
                    array.put(i);
                }
            } else if (mode == 1) {
                JSONArray newArray = new JSONArray();
                for (int i : value) {
                    newArray.put(i);
                }
                array.put(newArray);
            }
        }
    }

    @Override
    protected final boolean isEmptyValue(int[] value) {
        return value == null || value.length == 0;
    }

    @Override
    public final int[] readFromParcel(Parcel parcel) {
        return parcel.createIntArray();
    }
}

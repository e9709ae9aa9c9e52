/*
 * Int-array statistic whose initial value is null, written to a Parcel as a length-prefixed array;
 * null and zero-length arrays both count as empty.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

public class IntsStatisticField extends StatisticField<int[]> {
    /**
     * JSON layout chosen in the annotation; any value other than 0 or 1 makes writeJson append
     * nothing, as does a null array read from the parcel.
     */
    private int mode;

    public IntsStatisticField(String name, int mode) {
        super(name, null);
        this.mode = mode;
    }

    @Override
    public void setValues(Object[] fieldResults) {
        set((int[]) fieldResults[0]);
    }

    @Override
    public void writeParcel(Parcel dst) {
        dst.writeIntArray(get());
    }

    // mode 0 appends the values flat, mode 1 appends them as a nested array
    @Override
    public void writeJson(JSONArray dst, Parcel src) {
        int[] ints = readIntArray(src);
        if (ints != null) {
            // Example: for a parcelled [3, 4], mode 0 adds 3 and 4 as two elements of dst, while
            // mode 1 adds the single element [3, 4].
            if (mode == 0) {
                for (int i : ints) {
                    dst.put(i);
                }
            } else if (mode == 1) {
                JSONArray jsonArray = new JSONArray();
                for (int i : ints) {
                    jsonArray.put(i);
                }
                dst.put(jsonArray);
            }
        }
    }

    @Override
    public int[] readParcel(Parcel dst) {
        return readIntArray(dst);
    }

    public int[] readIntArray(Parcel dst) {
        return dst.createIntArray();
    }

    @Override
    protected boolean isEmptyValue(int[] ints) {
        return isNullValue(ints);
    }

    protected boolean isNullValue(int[] ints) {
        return ints == null || ints.length == 0;
    }
}

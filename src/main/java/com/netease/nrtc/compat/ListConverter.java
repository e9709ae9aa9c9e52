package com.netease.nrtc.compat;

import org.json.JSONArray;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The value of a list key: the entries a source adds. CompatManager.findAll gathers the includes
 * of every source. Serializable, since the remote and file sources cache their parsed maps.
 */
public class ListConverter implements Serializable {

    public final Object[] mIncludes;

    ListConverter(Object[] includes) {
        this.mIncludes = includes;
    }

    /**
     * Accepts a JSONArray, a Collection, an array or another ListConverter; every element is cast
     * to type. Gives null when the value is none of these or an element does not fit.
     */
    public static ListConverter convert(Class<?> type, Object value) {
        Object[] includes = castAll(type, value instanceof ListConverter ? ((ListConverter) value).mIncludes : value);
        return includes != null ? new ListConverter(includes) : null;
    }

    /**
     * Returns an array of type (so String entries give a String[]), an empty one for null.
     */
    static Object[] castAll(Class<?> type, Object value) {
        List<Object> raw = new ArrayList<>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                raw.add(array.opt(i));
            }
        } else if (value instanceof Collection) {
            raw.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            raw.addAll(Arrays.asList((Object[]) value));
        } else if (value != null) {
            return null;
        }
        Object[] out = (Object[]) Array.newInstance(type, raw.size());
        for (int i = 0; i < out.length; i++) {
            out[i] = ValueCasts.as(type, raw.get(i));
            if (out[i] == null) {
                return null;
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return Arrays.toString(mIncludes);
    }
}

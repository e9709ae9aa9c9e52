package com.netease.nrtc.compat;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * A list key value that can also remove entries: a source's excludes drop what the sources below
 * it included (CompatManager.findAll). Written in a compat answer as
 * {"include": [...], "exclude": [...]}, or as a plain array of includes.
 */
public class MapConverter extends ListConverter {

    public final Object[] mExcludes;

    MapConverter(Object[] includes, Object[] excludes) {
        super(includes);
        this.mExcludes = excludes;
    }

    /**
     * Null includes or excludes stand for none.
     */
    public static <T> MapConverter create(T[] includes, T[] excludes, Class<T> type) {
        return (MapConverter) convert(type, new MapConverter(includes, excludes));
    }

    /**
     * Gives null when either part is not a list or holds an element that does not fit type.
     */
    public static ListConverter convert(Class<?> type, Object value) {
        Object includes;
        Object excludes = null;
        if (value instanceof MapConverter) {
            includes = ((MapConverter) value).mIncludes;
            excludes = ((MapConverter) value).mExcludes;
        } else if (value instanceof JSONObject) {
            includes = ((JSONObject) value).opt("include");
            excludes = ((JSONObject) value).opt("exclude");
        } else {
            includes = value instanceof ListConverter ? ((ListConverter) value).mIncludes : value;
        }
        Object[] in = castAll(type, includes);
        Object[] ex = castAll(type, excludes);
        return in != null && ex != null ? new MapConverter(in, ex) : null;
    }

    @Override
    public String toString() {
        return Arrays.toString(mIncludes) + " - " + Arrays.toString(mExcludes);
    }
}

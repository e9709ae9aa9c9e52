/*
 * Base for parsers that turn a file or stream into a string-keyed map, passing each value through
 * an optional ValueFilter. The filter may return a replacement value or null. filterMap drops the
 * null results, and subclasses call applyFilter as they build their own maps.
 */
package com.netease.nrtc.json;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseParser {
    private final ValueFilter filter;

    public BaseParser(ValueFilter filter) {
        this.filter = filter;
    }

    protected final Object applyFilter(String key, Object value) {
        if (filter == null) {
            return value;
        }
        return filter.filter(key, value);
    }

    /**
     * Returns a new HashMap of filtered values. A null input gives an empty map, and entries whose
     * filtered value is null are left out, so the result can be smaller than the input.
     */
    public final Map<String, Object> filterMap(Map<String, Object> map) {
        if (map == null) {
            return Collections.emptyMap();
        }
        Iterator<String> keys = map.keySet().iterator();
        Map<String, Object> result = new HashMap<>();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val = map.get(key);
            Object toObj = applyFilter(key, val);
            if (toObj != null) {
                result.put(key, toObj);
            }
        }
        return result;
    }

    public abstract Map<String, Object> parseFile(String filePath) throws FileNotFoundException;

    public abstract Map<String, Object> parse(InputStream is);

    public interface ValueFilter {
        Object filter(String key, Object value);
    }
}

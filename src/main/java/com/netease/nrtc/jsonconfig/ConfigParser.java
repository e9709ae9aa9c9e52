/*
 * Base for parsers that turn a configuration source into a key-to-value map, with an optional
 * ValueFilter that may rewrite each value or reject it by returning null.
 */
package com.netease.nrtc.jsonconfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ConfigParser {
    private final ValueFilter filter;

    public ConfigParser(ValueFilter filter) {
        this.filter = filter;
    }

    protected Object applyFilter(String key, Object value) {
        // A null filter passes values through unchanged.
        return filter == null ? value : filter.filter(key, value);
    }

    public Map<String, Object> filterMap(Map<String, Object> src) {
        if (src == null) {
            return Collections.emptyMap();
        }
        Iterator<String> itr = src.keySet().iterator();
        Map<String, Object> dst = new HashMap<>();
        while (itr.hasNext()) {
            String key = itr.next();
            Object v = applyFilter(key, src.get(key));
            // A null result, from the filter or from an original null value, drops the key; a null
            // src gives an immutable empty map.
            if (v != null) {
                dst.put(key, v);
            }
        }
        return dst;
    }

    public abstract Map<String, Object> parseFile(String filePath) throws IOException;

    public abstract Map<String, Object> parseStream(InputStream stream) throws IOException;

    public interface ValueFilter {
        Object filter(String key, Object v);
    }
}

/*
 * Reads a JSON document whose top level may hold "default" and "extra" objects. It returns a map
 * with those keys, each mapped to a flat map of filtered values. With no allowed keys set, each
 * section's own entries are copied; otherwise only the nested objects named in allowedKeys are
 * merged into the section's map. Empty input or invalid JSON gives an empty map, and I/O errors
 * are rethrown unchecked.
 */
package com.netease.nrtc.json;

import android.text.TextUtils;

import com.netease.nrtc.base.Trace;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser extends BaseParser {
    private final List<String> allowedKeys = new ArrayList<>(0);

    public JsonParser(ValueFilter filter) {
        super(filter);
    }

    /**
     * Replaces the key list while keeping order and skipping null, empty and duplicate strings.
     * keys itself must not be null. An empty list makes parse read all keys again.
     */
    public final void setAllowedKeys(List<String> keys) {
        allowedKeys.clear();
        if (keys.size() > 0) {
            for (String key : keys) {
                if (!TextUtils.isEmpty(key)) {
                    if (!allowedKeys.contains(key)) {
                        allowedKeys.add(key);
                    }
                }
            }
        }
    }

    @Override
    public final Map<String, Object> parseFile(String filePath) throws FileNotFoundException {
        // parse closes the stream after reading it.
        return parse(new FileInputStream(filePath));
    }

    @Override
    public final Map<String, Object> parse(InputStream is) {
        // Lines are joined without separators. This is harmless for JSON, where line breaks
        // outside strings are only whitespace.
        StringBuilder json = new StringBuilder();
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            reader.close();
            if (json.length() > 0) {
                // start to parse file
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(json.toString());
                } catch (JSONException e) {
                    Trace.error("JsonParser", "parse error: " + e.getMessage());
                    return Collections.emptyMap();
                }
                Map<String, Object> root = new HashMap<>();
                // Example: with allowedKeys ["audio"] and
                // "default":{"audio":{"aec":1},"video":{"fps":15}}, "default" maps to {"aec":1}.
                // If two allowed objects share a key, the one later in the list wins.
                boolean parseAllKeys = allowedKeys.size() == 0;
                // isNull is true for a missing key or a JSON null, and a non-object value gives a
                // null d, so in all these cases the section is absent from root.
                if (!jsonObj.isNull("default")) {
                    JSONObject d = jsonObj.optJSONObject("default");
                    if (d != null) {
                        Map<String, Object> dft = new HashMap<>();
                        if (parseAllKeys) {
                            dft.putAll(parseObject(d));
                        } else {
                            for (String key : allowedKeys) {
                                // An allowed key missing from the section yields null, which
                                // parseObject turns into an empty map, so nothing is added.
                                JSONObject dd = d.optJSONObject(key);
                                dft.putAll(parseObject(dd));
                            }
                        }
                        root.put("default", dft);
                    }
                }
                if (!jsonObj.isNull("extra")) {
                    JSONObject e = jsonObj.optJSONObject("extra");
                    if (e != null) {
                        Map<String, Object> extra = new HashMap<>();
                        if (parseAllKeys) {
                            extra.putAll(parseObject(e));
                        } else {
                            for (String key : allowedKeys) {
                                JSONObject ee = e.optJSONObject(key);
                                extra.putAll(parseObject(ee));
                            }
                        }
                        root.put("extra", extra);
                    }
                }
                // A document that parses but has neither section still returns this empty root
                // map.
                return root;
            }
        } catch (IOException e) {
            // The normal path closed the reader after reading, so only this error path needs to
            // close it again.
            try {
                reader.close();
            } catch (IOException ignored) {
            }
            // T is inferred as RuntimeException here, so the IOException escapes without a throws
            // clause. The leading throw tells the compiler the branch ends.
            throw sneakyThrow(e);
        }
        return Collections.emptyMap();
    }

    /**
     * A null object gives an empty map. opt returns JSONObject.NULL for a JSON null rather than a
     * Java null, so such values are dropped only if the filter returns null; dropped keys are
     * logged.
     */
    private Map<String, Object> parseObject(JSONObject jsonObj) {
        if (jsonObj == null) {
            return Collections.emptyMap();
        }
        Iterator<String> keys = jsonObj.keys();
        Map<String, Object> map = new HashMap<>();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val = jsonObj.opt(key);
            val = applyFilter(key, val);
            if (val != null) {
                map.put(key, val);
            } else {
                Trace.warn("JsonParser", "verify fails, discard by key -> " + key);
            }
        }
        return map;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged and the
        // method never returns normally.
        throw (T) thrown;
    }
}

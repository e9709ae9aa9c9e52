/*
 * Reads a JSON configuration whose top level may hold "default" and "extra" objects, and returns a
 * map from each section present to that section's settings. When categories are set, only those
 * named sub-objects of each section are read and merged in category order; otherwise the section's
 * own keys are read directly. Every value passes through the inherited filter, and rejected keys
 * are logged and left out. Malformed or empty JSON yields an empty map; only I/O failures are
 * thrown.
 */
package com.netease.nrtc.jsonconfig;

import android.text.TextUtils;

import com.netease.nrtc.base.Trace;

import java.io.BufferedReader;
import java.io.FileInputStream;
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

public class JsonConfigParser extends ConfigParser {
    /**
     * Kept free of duplicates and empty names, in the order given; that order decides which
     * category wins when two define the same key.
     */
    private final List<String> categories = new ArrayList<>(0);

    public JsonConfigParser(ValueFilter filter) {
        super(filter);
    }

    public void setCategories(List<String> categories) {
        // Each call replaces the previous list; null or empty clears it, so sections are then read
        // without categories.
        this.categories.clear();
        if (categories != null && categories.size() > 0) {
            for (String category : categories) {
                if (!TextUtils.isEmpty(category) && !this.categories.contains(category)) {
                    this.categories.add(category);
                }
            }
        }
    }

    @Override
    public Map<String, Object> parseFile(String filePath) throws IOException {
        // parseStream closes this file stream once reading ends.
        return parseStream(new FileInputStream(filePath));
    }

    @Override
    public Map<String, Object> parseStream(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Decoded with the platform default charset; lines are joined with their line breaks
        // removed.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            // Closing the reader also closes the caller's stream, even when reading fails.
            reader.close();
        }

        if (builder.length() > 0) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(builder.toString());
            } catch (JSONException e) {
                Trace.logError("JsonParser", "parse error: " + e.getMessage());
                return Collections.emptyMap();
            }
            Map<String, Object> sectionMap = new HashMap<>();
            boolean needCategory = categories.size() != 0;
            // isNull is true for a missing key and for JSON null; optJSONObject then gives null
            // for any non-object value, so such a section is left out of the result.
            if (!jsonObj.isNull("default")) {
                JSONObject defaultSection = jsonObj.optJSONObject("default");
                if (defaultSection != null) {
                    Map<String, Object> defaultMap = new HashMap<>();
                    if (needCategory) {
                        for (String category : categories) {
                            // A category missing from the section yields an empty map, and a later
                            // category overwrites earlier keys. Example: categories [audio] with
                            // {"default": {"audio": {"aec": 1}}} give {"default": {"aec": 1}} if
                            // the filter keeps 1.
                            Map<String, Object> groupMap = parseGroup(defaultSection.optJSONObject(category));
                            defaultMap.putAll(groupMap);
                        }
                    } else {
                        // Without categories, nested objects are not flattened but handed to the
                        // filter as whole values.
                        defaultMap.putAll(parseGroup(defaultSection));
                    }
                    sectionMap.put("default", defaultMap);
                }
            }
            if (!jsonObj.isNull("extra")) {
                JSONObject extraSection = jsonObj.optJSONObject("extra");
                if (extraSection != null) {
                    Map<String, Object> extraMap = new HashMap<>();
                    if (needCategory) {
                        for (String category : categories) {
                            Map<String, Object> groupMap = parseGroup(extraSection.optJSONObject(category));
                            extraMap.putAll(groupMap);
                        }
                    } else {
                        extraMap.putAll(parseGroup(extraSection));
                    }
                    sectionMap.put("extra", extraMap);
                }
            }
            return sectionMap;
        } else {
            return Collections.emptyMap();
        }
    }

    private Map<String, Object> parseGroup(JSONObject group) {
        if (group == null) {
            return Collections.emptyMap();
        }
        Iterator<String> itr = group.keys();
        Map<String, Object> map = new HashMap<>();
        while (itr.hasNext()) {
            String key = itr.next();
            // opt returns JSONObject.NULL for JSON null, which a null filter keeps.
            Object v = applyFilter(key, group.opt(key));
            if (v != null) {
                map.put(key, v);
            } else {
                Trace.logWarn("JsonParser", "verify fails, discard by key -> " + key);
            }
        }
        return map;
    }
}

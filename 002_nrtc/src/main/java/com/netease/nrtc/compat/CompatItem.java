/*
 * Base for all compat sources. Subclasses fill defaults and extras through addItems, but readers
 * query items, which stays empty until reload rebuilds it from defaults plus, in gray mode,
 * extras. loadSection can then merge a parsed nested section into items. Equality and hashing
 * follow the CompatInfo, and ordering follows its version.
 */
package com.netease.nrtc.compat;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CompatItem implements Comparable {

    private final CompatInfo info;

    /**
     * ConcurrentHashMap rejects null keys and values, so a null value in a map passed to addItems,
     * and later to reload, throws NullPointerException.
     */
    private final Map<String, Object> items = new ConcurrentHashMap<>();

    private final Map<String, Object> defaults = new ConcurrentHashMap<>();

    private final Map<String, Object> extras = new ConcurrentHashMap<>();

    CompatItem(CompatInfo info) {
        this.info = info;
        if (this.info == null) {
            throw new NullPointerException("Illegal compat with null compat info");
        }
    }

    public CompatInfo getInfo() {
        return info;
    }

    /**
     * Null or empty keys return null before reaching the map, which would throw on a null key.
     */
    public Object getItem(String key) {
        if (StringUtils.isNotEmpty(key)) {
            return items.get(key);
        }
        return null;
    }

    public boolean hasItem(String key) {
        return StringUtils.isNotEmpty(key) && items.containsKey(key);
    }

    /**
     * Extras are added after defaults, so on a shared key the extra value wins. Entries merged
     * earlier by loadSection are wiped.
     */
    public void reload(boolean gray) {
        items.clear();
        items.putAll(defaults);
        StringBuilder builder = new StringBuilder("reload ").append(info.key).append(". default has ").append(items.size()).append(" items");
        if (gray) {
            items.putAll(extras);
            builder.append(", extra has ").append(extras.size()).append(" items.");
        }
        Trace.info("Compat", builder.toString());
    }

    /**
     * Works only when the value stored under section is itself a map. A cast failure or parser
     * exception is swallowed and leaves items unchanged. Merged entries override same-named keys
     * until the next reload.
     */
    public void loadSection(String section) {
        if (StringUtils.isNotEmpty(section)) {
            try {
                Map map = (Map) items.get(section);
                if (map != null) {
                    Map<String, Object> dst = info.parser.parseSection(map);
                    if (dst != null) {
                        items.putAll(dst);
                        Trace.info("Compat", "load " + info.key + "[" + section + "], has " + dst.size() + " items");
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    void addItems(Map<String, Object> config, boolean extra) {
        if (config != null && !config.isEmpty()) {
            if (extra) {
                extras.putAll(config);
            } else {
                defaults.putAll(config);
            }
        }
    }

    @Override
    public boolean equals(Object another) {
        return this == another || (another instanceof CompatItem && info.equals(((CompatItem) another).info));
    }

    @Override
    public int hashCode() {
        return info.hashCode();
    }

    @Override
    public int compareTo(Object another) {
        return getInfo().compare(((CompatItem) another).getInfo());
    }
}

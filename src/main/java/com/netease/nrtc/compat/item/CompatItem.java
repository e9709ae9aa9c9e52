/*
 * Base for a named source of compatibility values, keyed by its CompatInfo. The defaults and
 * extras maps are filled by subclasses through merge. The values map is what get and contains
 * read, and CompatManager rebuilds it from the other two. Equality, hashing and ordering all come
 * from CompatInfo alone.
 */
package com.netease.nrtc.compat.item;

import com.netease.nrtc.compat.CompatInfo;
import com.netease.nrtc.base.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CompatItem implements Comparable {

    public final CompatInfo info;
    public final Map<String, Object> defaults;
    public final Map<String, Object> extras;
    /**
     * All three maps are concurrent maps, so get and contains can read values without holding the
     * manager's lock.
     */
    public final Map<String, Object> values;

    CompatItem(CompatInfo info) {
        values = new ConcurrentHashMap<>();
        defaults = new ConcurrentHashMap<>();
        extras = new ConcurrentHashMap<>();

        this.info = info;

        // The maps are created before this check, but the constructor still throws, so no item
        // ever exists with a null info.
        if (this.info == null) {
            throw new NullPointerException("Illegal compat with null compat info");
        }
    }

    public Object get(String key) {
        Object value = null;
        if (StringUtils.isNotEmpty(key)) {
            value = values.get(key);
        }
        return value;
    }

    /**
     * Presence is tested by key alone, so a key can be contained while get still returns its
     * stored value rather than a computed one.
     */
    public boolean contains(String key) {
        if (StringUtils.isNotEmpty(key) && values.containsKey(key)) {
            return true;
        }
        return false;
    }

    /**
     * Null or empty input is ignored; otherwise keys overwrite those already in the chosen map.
     */
    final void merge(Map<String, Object> values, boolean extra) {
        if (values != null && !values.isEmpty()) {
            if (extra) {
                extras.putAll(values);
            } else {
                defaults.putAll(values);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof CompatItem && info.equals(((CompatItem) obj).info);
    }

    @Override
    public int hashCode() {
        return info.hashCode();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException if compared with something that is not a CompatItem.
        return info.compareTo(((CompatItem) another).info);
    }
}

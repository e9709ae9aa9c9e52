/*
 * Holds an ordered list of compatibility items and answers key lookups against them. Items are
 * kept sorted by their CompatInfo ordering, so the first item in that order that yields a non-null
 * value wins in find. Item constructors only fill their defaults and extras maps, while lookups
 * read each item's values map. That map is filled by reload, which resets it to the defaults plus,
 * optionally, the extras. load can then overlay a filtered sub-map, so reload should run before
 * lookups and before load. All access to the list goes through one shared lock.
 */
package com.netease.nrtc.compat;

import com.netease.nrtc.compat2.ConfigKeys;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.compat.item.CompatItem;
import com.netease.nrtc.compat.item.FlagCompatItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CompatManager {

    /**
     * Guards items and flagItem; every method here takes it before it reads or changes the list.
     */
    public final Object lock = new Object();
    public final List<CompatItem> items = new ArrayList<>(5);
    public FlagCompatItem flagItem;

    public CompatManager() {}

    /**
     * A null item is ignored; otherwise the list stays sorted after each insertion, so lookups
     * always walk items in CompatInfo order.
     */
    public final void addItem(CompatItem item) {
        if (item == null) {
            return;
        }
        synchronized (lock) {
            // Items are equal when their CompatInfo is equal, so removing first replaces an
            // earlier item with the same info instead of keeping both.
            items.remove(item);
            items.add(item);
            Collections.sort(items);
            if (item instanceof FlagCompatItem) {
                // Only the most recently added FlagCompatItem is remembered.
                flagItem = (FlagCompatItem) item;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public final void load(ConfigKeys.ConfigKey key) {
        synchronized (lock) {
            // For each item, the entry stored under the key's name is expected to be a map; the
            // item's parser filters it and the result is merged into the live values, overwriting
            // keys already there.
            for (CompatItem item : items) {
                String name = key.name;
                if (StringUtils.isNotEmpty(name)) {
                    try {
                        Map<String, Object> raw = (Map<String, Object>) item.values.get(name);
                        Map<String, Object> loaded;
                        // Items with no entry under that name, or whose parser filters the map to
                        // null, are left unchanged.
                        if (raw != null && (loaded = item.info.parser.filterMap(raw)) != null) {
                            item.values.putAll(loaded);
                            Trace.info("Compat", "load " + item.info.key + "[" + name + "], has "
                                    + loaded.size() + " items");
                        }
                    } catch (Exception e) {
                        // an entry that cannot be parsed is skipped
                    }
                }
            }
        }
    }

    /**
     * Rebuilds each item's live values from scratch, so anything added earlier by load is dropped
     * until load runs again.
     */
    public final void reload(boolean extra) {
        synchronized (lock) {
            for (CompatItem item : items) {
                item.values.clear();
                item.values.putAll(item.defaults);
                StringBuilder log = new StringBuilder("reload ").append(item.info.key).append(". default has ")
                        .append(item.values.size()).append(" items");
                if (extra) {
                    // Extras go in after defaults, so on a shared key the extra value replaces the
                    // default.
                    item.values.putAll(item.extras);
                    log.append(", extra has ").append(item.extras.size()).append(" items.");
                }
                Trace.info("Compat", log.toString());
            }
        }
    }

    /**
     * Returns the first non-null value in sorted item order; null or empty keys skip the search
     * and return null. The unchecked cast means a wrong T only fails at the caller.
     */
    @SuppressWarnings("unchecked")
    public final <T> T find(String key) {
        Object value = null;
        if (key != null && key.length() > 0) {
            synchronized (lock) {
                for (CompatItem item : items) {
                    try {
                        value = item.get(key);
                    } catch (ClassCastException e) {
                        Trace.error("Compat", e.getMessage());
                        value = null;
                    }
                    if (value != null) {
                        break;
                    }
                }
            }
        }
        Trace.debug("Compat", "find: " + key + " -> " + value);
        return (T) value;
    }

    public final boolean has(String key) {
        if (key != null && key.length() > 0) {
            synchronized (lock) {
                for (CompatItem item : items) {
                    if (item.contains(key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks items from last to first. Each matching item adds its includes and then removes its
     * excludes from the list built so far, so items earlier in sort order are applied last. For
     * example, if the last item includes a and b and the first item excludes b, the result is [a].
     */
    @SuppressWarnings("unchecked")
    public final <T> List<T> findAll(String key) {
        List<T> values;
        synchronized (lock) {
            values = new ArrayList<>();
            Object value;
            for (int i = items.size() - 1; i >= 0; i--) {
                if ((value = items.get(i).get(key)) != null) {
                    try {
                        if (value instanceof ListConverter) {
                            Collections.addAll(values, (T[]) ((ListConverter) value).mIncludes);
                            if (value instanceof MapConverter) {
                                values.removeAll(Arrays.asList((Object[]) ((MapConverter) value).mExcludes));
                            }
                        }
                    } catch (ClassCastException e) {
                        Trace.error("Compat", e.getMessage());
                        // A bad entry throws away everything gathered so far, including values
                        // from items already visited, and the walk continues with fresh results.
                        values = new ArrayList<>();
                    }
                }
            }
            Trace.debug("Compat", "find: " + key + " -> " + values);
        }
        return values;
    }
}

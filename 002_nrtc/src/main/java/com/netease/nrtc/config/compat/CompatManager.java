/*
 * Keeps an ordered group of compatibility providers and answers value lookups across them under a
 * single lock. After each addition the providers are re-sorted by their natural ordering.
 * Single-value lookups return the first non-null hit in that order, while list lookups merge
 * include and exclude lists from the last provider back to the first. The most recently added
 * LocalCompatItem is also remembered as the primary provider.
 */
package com.netease.nrtc.config.compat;

import com.netease.nrtc.compat.CompatItem;
import com.netease.nrtc.compat.LocalCompatItem;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.config.ConfigKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CompatManager {
    /**
     * Guards the provider list during additions, clearing and every walk over it.
     */
    private final Object lock;
    private final List<CompatItem> providers;

    private LocalCompatItem primaryProvider;

    public CompatManager(CompatItem... items) {
        this.lock = new Object();
        this.providers = new ArrayList<>(5);
        if (items != null) {
            for (CompatItem item : items) {
                this.addProvider(item);
            }
        }
    }

    /**
     * Null is ignored. Removing before adding keeps at most one equal item, so re-adding a
     * provider moves it to its sorted place instead of duplicating it.
     */
    public void addProvider(CompatItem compatItem) {
        if (compatItem != null) {
            synchronized (this.lock) {
                this.providers.remove(compatItem);
                this.providers.add(compatItem);
                Collections.sort(this.providers);
                if (compatItem instanceof LocalCompatItem) {
                    this.primaryProvider = (LocalCompatItem) compatItem;
                }
            }
        }
    }

    public void clear() {
        synchronized (this.lock) {
            this.providers.clear();
            this.primaryProvider = null;
        }
    }

    /**
     * Asks each provider, in sorted order, to load the section named by the key.
     */
    public void applyKey(ConfigKeys.Key key) {
        synchronized (this.lock) {
            for (CompatItem provider : this.providers) {
                provider.loadSection(key.name);
            }
        }
    }

    public void setAllEnabled(boolean flag) {
        synchronized (this.lock) {
            for (CompatItem provider : this.providers) {
                provider.reload(flag);
            }
        }
    }

    public LocalCompatItem getPrimaryProvider() {
        return this.primaryProvider;
    }

    /**
     * Returns the first non-null result in sorted order. A ClassCastException from a provider is
     * logged and counted as no value. A null or empty key skips the search and returns null, and
     * every call logs its outcome.
     */
    public <T> T findValue(String key) {
        T t = null;
        if (key != null && key.length() > 0) {
            synchronized (this.lock) {
                final Iterator<CompatItem> iterator = this.providers.iterator();
                while (iterator.hasNext()) {
                    try {
                        t = (T) iterator.next().getItem(key);
                    } catch (ClassCastException ex) {
                        Trace.warn("Compat", ex.getMessage());
                        t = null;
                    }
                    if (t != null) {
                        break;
                    }
                }
            }
        }
        Trace.info("Compat", "find: " + key + " -> " + t);
        return t;
    }

    /**
     * Returns true as soon as any provider has the key; a null or empty key returns false without
     * taking the lock.
     */
    public boolean containsKey(String key) {
        boolean b = false;
        if (key != null && key.length() > 0) {
            synchronized (this.lock) {
                for (CompatItem item : this.providers) {
                    if (item.hasItem(key)) {
                        b = true;
                        break;
                    }
                }
            }
        }
        return b;
    }

    /**
     * Example: with providers A then B, where B includes x and y, and A includes z and excludes y,
     * the walk visits B first to get [x, y], then A adds z and removes y, giving [x, z]. Excludes
     * apply only to items that are also IncludeList. A ClassCastException drops everything
     * gathered so far, and the walk continues from an empty list.
     */
    public <T> List<T> findList(final String s) {
        synchronized (this.lock) {
            List<T> list = new ArrayList<>();
            // Walk the providers in reverse order, adding includes and dropping excludes.
            for (int i = this.providers.size() - 1; i >= 0; --i) {
                final Object item = this.providers.get(i).getItem(s);
                if (item != null) {
                    try {
                        if (item instanceof IncludeList) {
                            Collections.addAll((Collection<? super T>) list, (T[]) ((IncludeList) item).mIncludes);
                            if (item instanceof ExcludeList) {
                                list.removeAll(Arrays.asList(((ExcludeList) item).mExcludes));
                            }
                        }
                    } catch (ClassCastException ex) {
                        Trace.warn("Compat", ex.getMessage());
                        list = new ArrayList<>();
                    }
                }
            }
            Trace.info("Compat", "find: " + s + " -> " + list);
            return list;
        }
    }
}

/*
 * Serves two gain values from an in-memory store and ignores the inherited maps. hasItem reports
 * the stored keys in any mode. getItem returns their value 1f only after setVersion sets the mode
 * to 1 or 3. The initial mode 0, like any other value, makes getItem return null.
 */
package com.netease.nrtc.compat;

import com.netease.nrtc.config.ConfigKeys;

import java.util.HashMap;
import java.util.Map;

public class LocalCompatItem extends CompatItem {

    private static class Store {
        private int mode;
        private Map<String, Object> values = new HashMap<>();

        Store() {
            values.put(ConfigKeys.apmFixGain1.name, 1f);
            values.put(ConfigKeys.apmFixGain2.name, 1f);
        }

        boolean contains(String key) {
            return values.containsKey(key);
        }

        // only modes 1 and 3 expose the stored values
        private boolean isEnabled() {
            switch (mode) {
                case 1:
                case 3:
                    return true;
                default:
                    return false;
            }
        }

        Object lookup(String key) {
            return isEnabled() ? values.get(key) : null;
        }
    }

    private Store store;

    public LocalCompatItem(CompatInfo info) {
        super(info);
        store = new Store();
        init();
    }

    public void init() {

    }

    /**
     * Never consults the inherited items, so defaults and reload have no effect on this class.
     */
    @Override
    public boolean hasItem(String key) {
        if (store.contains(key)) {
            return true;
        }
        return false;
    }

    @Override
    public Object getItem(String key) {
        if (store.contains(key)) {
            return store.lookup(key);
        }
        return null;
    }

    public void setVersion(int version) {
        store.mode = version;
    }
}

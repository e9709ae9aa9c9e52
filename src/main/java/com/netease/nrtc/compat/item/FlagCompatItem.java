/*
 * Exposes a small fixed set of gain flags whose values are visible only in certain modes. contains
 * answers from the flag set regardless of mode, while get returns null unless the mode allows it,
 * so CompatManager.find moves on to other items.
 */
package com.netease.nrtc.compat.item;

import com.netease.nrtc.compat.CompatInfo;
import com.netease.nrtc.compat2.ConfigKeys;

import java.util.HashMap;
import java.util.Map;

public final class FlagCompatItem extends CompatItem {

    /**
     * Public and mutable, so callers can change the mode at any time after construction.
     */
    public Settings settings = new Settings();

    public FlagCompatItem(CompatInfo info) {
        super(info);
    }

    @Override
    public final boolean contains(String key) {
        return settings.hasKey(key);
    }

    @Override
    public final Object get(String key) {
        if (settings.hasKey(key)) {
            return settings.setting(key);
        } else {
            return null;
        }
    }

    public static final class Settings {

        public int mode;
        Map<String, Object> values;

        Settings() {
            values = new HashMap<>();

            // Both gain flags start at 1.0f; these two keys are the only ones this item ever
            // reports.
            values.put(ConfigKeys.audioApmFixGain1.name, 1.0f);
            values.put(ConfigKeys.audioApmFixGain2.name, 1.0f);
        }

        final boolean hasKey(String name) {
            return values.containsKey(name);
        }

        final Object setting(String name) {
            // only modes 1 and 3 expose the flag values
            if (mode == 1 || mode == 3) {
                return values.get(name);
            }
            return null;
        }
    }
}

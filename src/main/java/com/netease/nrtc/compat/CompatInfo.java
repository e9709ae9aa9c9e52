/*
 * Identifies a compat source: equals and hashCode use only the non-null key, while compare and
 * compareTo order by version. The parser may be null.
 */
package com.netease.nrtc.compat;

import com.netease.nrtc.jsonconfig.ConfigParser;

public class CompatInfo implements Comparable {

    public final String key;

    public final int version;

    public final ConfigParser parser;

    public CompatInfo(String key, int version, ConfigParser parser) {
        if (key == null) {
            throw new IllegalArgumentException("null key is invalid");
        }
        this.key = key;
        this.version = version;
        this.parser = parser;
    }

    /**
     * version less CompatInfo would be placed before
     */
    public int compare(CompatInfo another) {
        if (this == another) {
            return 0;
        }
        // The subtraction gives the sign: version 3 against 5 yields -2.
        return version - another.version;
    }

    @Override
    public boolean equals(Object another) {
        return another == this || (another instanceof CompatInfo && key.equals(((CompatInfo) another).key));
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public int compareTo(Object another) {
        return compare((CompatInfo) another);
    }
}

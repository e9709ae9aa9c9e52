/*
 * Serializable typed key identified by its name, with equality and hashing based on the name
 * alone; the Class it carries is not compared.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.base.Preconditions;

import java.io.Serializable;

public final class RtcKey<T> implements Serializable {

    private static final long serialVersionUID = -2842016285383205811L;

    private final Class<T> mType;
    private final String mName;
    private final int mHash;

    public RtcKey(String name, Class<T> type) {
        Preconditions.checkNotNull(name, "Key needs a valid name");
        Preconditions.checkNotNull(type, "Type needs to be non-null");
        mName = name;
        mType = type;
        // The hash is computed once, and because mName is final it always matches the name that
        // equals compares.
        mHash = mName.hashCode();
    }

    public final String getName() {
        return mName;
    }

    @Override
    public final int hashCode() {
        return mHash;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing cached hashes rejects most unequal keys before the string check; keys with the
        // same name but different types are equal.
        if (o == null || hashCode() != o.hashCode()) {
            return false;
        }
        if (o instanceof RtcKey) {
            RtcKey key = (RtcKey) o;
            return mName.equals(key.mName);
        }
        return false;
    }

    public final Class<T> getType() {
        return mType;
    }
}

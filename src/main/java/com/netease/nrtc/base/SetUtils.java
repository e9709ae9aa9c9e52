/*
 * Builds HashSets from varargs or by splitting a string on a regex; duplicates collapse.
 */
package com.netease.nrtc.base;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SetUtils {
    @SafeVarargs
    public static <E> HashSet<E> newHashSet(E... val) {
        HashSet<E> set = new HashSet<>(val.length);
        Collections.addAll(set, val);
        return set;
    }

    public static Set<String> splitToSet(String val, String regex) {
        if (!TextUtils.isEmpty(val) && !TextUtils.isEmpty(regex)) {
            // split drops trailing empty strings: "a,,b," with "," gives {"a", "", "b"}; a null or
            // empty input gives an immutable empty set.
            return newHashSet(val.split(regex));
        } else {
            return Collections.emptySet();
        }
    }

    public static class CollectionUtils extends SetUtils {
    }
}

/*
 * Null counts as empty for every overload, and each isNotEmpty only negates its matching isEmpty,
 * so the two never agree on an input.
 */
package com.netease.nrtc.utility;

import java.util.Collection;

/**
 * Null-safe emptiness checks for collections and strings.
 */
public class CollectionEmptyChecks {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isEmpty(CharSequence s) {
        // Whitespace is not trimmed. For example, " " has length 1, so it is not empty.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }
}

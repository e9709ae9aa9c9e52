/*
 * Grants reflective access to public members declared in package-private classes, and reports
 * whether access was newly granted.
 */
package com.netease.yunxin.base.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

class MemberUtils {
    /**
     * 0x7 is Modifier.PUBLIC (1) | PRIVATE (2) | PROTECTED (4), so a zero result means package
     * access.
     */
    private static final int ACCESS_TEST = 0x7; // PUBLIC | PROTECTED | PRIVATE

    private MemberUtils() {

    }

    static boolean setAccessibleWorkaround(final AccessibleObject o) {
        if (o == null || o.isAccessible()) {
            return false;
        }
        final Member m = (Member) o;
        if (o.isAccessible() || !Modifier.isPublic(m.getModifiers()) || !isPackageAccess(m.getDeclaringClass().getModifiers())) {
            return false;
        }

        // A SecurityException leads to the false return.
        try {
            o.setAccessible(true);
            return true;
        } catch (SecurityException e) {
            // access could not be granted
        }
        return false;
    }

    static boolean isPackageAccess(final int modifiers) {
        return (modifiers & ACCESS_TEST) == 0;
    }
}

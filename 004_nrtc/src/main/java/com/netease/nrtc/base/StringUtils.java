/*
 * Null-tolerant string tests and small conversions, offered as independent static helpers; the
 * only link between them is that isNotEmpty negates isEmpty.
 */
package com.netease.nrtc.base;

public final class StringUtils {
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    public static boolean isNumeric(CharSequence cs) {
        boolean result = true;
        // cs must not be null, since length() is called on it directly. An empty sequence skips
        // the loop and is reported as numeric.
        int sz = cs.length();
        // The loop steps by code point, so a surrogate pair is tested as one character, and
        // Character.isDigit also accepts non-ASCII digits. Example: "12a" stops at index 2 and
        // returns false.
        for (int i = 0; i < sz; i += Character.charCount(Character.codePointAt(cs, i))) {
            if (!Character.isDigit(Character.codePointAt(cs, i))) {
                result = false;
                break;
            }
        }
        return result;
    }

    public static boolean isBlank(CharSequence cs) {
        boolean result = true;
        int strLen;
        // Null and empty input count as blank. Otherwise the scan stops at the first
        // non-whitespace char, so "  \t" is blank and " x" is not.
        if (cs != null && (strLen = cs.length()) != 0) {
            int i = 0;
            while (true) {
                if (i >= strLen) {
                    break;
                } else if (Character.isWhitespace(cs.charAt(i))) {
                    i++;
                } else {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    public static String join(CharSequence separator, CharSequence... elements) {
        StringBuilder joiner = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            joiner.append(elements[i]);
            if (i != 1) {
                joiner.append(separator);
            }
        }
        return joiner.toString();
    }
}

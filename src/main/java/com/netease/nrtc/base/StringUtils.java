/*
 * Static string tests plus a two-element join. isEmpty, isNotEmpty, trimToEmpty and isBlank accept
 * null; isNumeric does not.
 */
package com.netease.nrtc.base;

public final class StringUtils {

    // 判断字符串对象是否为空
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    // 判断字符串对象是否非空
    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    // 去掉string两端空格
    public static String trimToEmpty(final String str) {
        return str == null ? "" : str.trim();
    }

    // 判断是否全部为数字字符（支持Unicode）
    public static boolean isNumeric(CharSequence cs) {
        final int sz = cs.length();
        // Steps by code point, so a surrogate pair is tested as one character. An empty sequence
        // returns true because the loop never runs.
        for (int i = 0; i < sz; i += Character.charCount(Character.codePointAt(cs, i))) {
            if (Character.isDigit(Character.codePointAt(cs, i)) == false) {
                return false;
            }
        }
        return true;
    }

    // 判断是否为空或仅包含空白字符
    public static boolean isBlank(CharSequence cs) {
        int strLen;
        // strLen is assigned inside the condition only when cs is non-null, and is then reused as
        // the loop bound.
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        } else {
            for (int i = 0; i < strLen; i++) {
                if (!Character.isWhitespace(cs.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    // 以分隔符拼接前两个元素，例如“#”分隔得到 a#b
    public static String join(final CharSequence separator, final CharSequence... str) {
        final StringBuilder builder = new StringBuilder();
        // Only indices 0 and 1 are read, and the separator goes only after the first. join("#",
        // "a", "b", "c") gives a#b, and fewer than two elements throws
        // ArrayIndexOutOfBoundsException.
        for (int count = 0; count < 2; count++) {
            builder.append(str[count]);
            if ((count != 1)) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }
}

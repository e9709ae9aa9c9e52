package com.netease.nrtc.compat;

/**
 * Turns a raw compat value (as a JSON answer or a builtin map holds it) into the type a key
 * declares. Every cast returns null when the value does not fit, and callers drop the key then.
 */
public final class ValueCasts {

    private ValueCasts() {}

    /**
     * A Number is narrowed, a String is parsed ("12"); anything else gives null.
     */
    public static Integer asInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Float asFloat(Object value) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            try {
                return Float.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Double asDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Accepts a Boolean, the strings "true"/"false" in any case, or a number (non-zero is true).
     */
    public static Boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(s)) {
                return Boolean.FALSE;
            }
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return null;
    }

    /**
     * Strings pass as they are, numbers and booleans as their text; objects and arrays give null.
     */
    public static String asString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return null;
    }

    /**
     * Casts to the element class of a list key: the boxed numbers, Boolean and String go through
     * the casts above, any other class only accepts its own instances.
     */
    static Object as(Class<?> type, Object value) {
        if (type == Integer.class) {
            return asInteger(value);
        } else if (type == Long.class) {
            return asLong(value);
        } else if (type == Float.class) {
            return asFloat(value);
        } else if (type == Double.class) {
            return asDouble(value);
        } else if (type == Boolean.class) {
            return asBoolean(value);
        } else if (type == String.class) {
            return asString(value);
        }
        return type.isInstance(value) ? value : null;
    }
}

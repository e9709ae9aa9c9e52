/*
 * Null-tolerant helpers for searching arrays and measuring their length, plus shared zero-length
 * array constants. Searches go through indexOf, which treats a null or empty array as containing
 * nothing, and emptiness goes through getLength, which counts null as length zero. contains and
 * containsInt are thin wrappers over indexOf.
 */
package com.netease.nrtc.base;

public class ArrayUtils {
    private static final Integer[] EMPTY_BOXED_INTS = new Integer[0];
    /**
     * Zero-length arrays have no elements to change, so one instance can be shared by all callers.
     */
    public static final char[] EMPTY_CHARS = new char[0];
    public static final boolean[] EMPTY_BOOLEANS = new boolean[0];
    public static final float[] EMPTY_FLOATS = new float[0];
    public static final double[] EMPTY_DOUBLES = new double[0];
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final short[] EMPTY_SHORTS = new short[0];
    public static final int[] EMPTY_INTS = new int[0];
    public static final long[] EMPTY_LONGS = new long[0];

    public static boolean contains(Object[] array, Object value) {
        return indexOf(array, value) != -1;
    }

    public static boolean contains(int[] array, int v) {
        return indexOf(array, v) != -1;
    }

    public static boolean containsInt(int[] array, int v) {
        return contains(array, v);
    }

    /**
     * True when the array is there and none of its elements is null; an empty array passes.
     */
    public static boolean hasNoNulls(Object[] array) {
        return array != null && !contains(array, null);
    }


    /**
     * Linear scan from start; a negative start is treated as 0 and a start at or past the end
     * finds nothing. Example: indexOf({"a", null, "a"}, "a", 1) skips index 0 and returns 2.
     */
    public static int indexOf(Object[] array, Object value, int start) {
        if (isEmpty(array)) {
            return -1;
        }
        if (start < 0) {
            start = 0;
        }
        // null is matched by identity, since calling equals on it would throw; other values use
        // value.equals(element), not the element's own equals.
        if (value == null) {
            for (int i = start; i < array.length; i++) {
                if (array[i] == null) {
                    return i;
                }
            }
        } else {
            for (int i = start; i < array.length; i++) {
                if (value.equals(array[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int indexOf(Object[] array, Object value) {
        return indexOf(array, value, 0);
    }

    public static int indexOf(int[] array, int v) {
        return indexOf(array, v, 0);
    }

    /**
     * Same contract as the Object version, compared with ==. Example: indexOf({4, 7, 4}, 4, 1)
     * returns 2, and indexOf(null, 4, 0) returns -1.
     */
    public static int indexOf(int[] array, int v, int start) {
        if (isEmpty(array)) {
            return -1;
        }
        if (start < 0) {
            start = 0;
        }
        for (int i = start; i < array.length; i++) {
            if (v == array[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * null and a zero-length array both count as empty.
     */
    public static boolean isEmpty(Object[] array) {
        return getLength(array) == 0;
    }

    public static boolean isEmpty(int[] array) {
        return getLength(array) == 0;
    }

    public static boolean isEmpty(byte[] array) {
        return getLength(array) == 0;
    }

    /**
     * Accepts any array type and returns 0 for null; Object[] catches every array of references,
     * so only the primitive kinds need their own tests.
     */
    public static int getLength(Object array) {
        if (array == null) {
            return 0;
        }
        if (array instanceof Object[]) {
            return ((Object[]) array).length;
        }
        if (array instanceof boolean[]) {
            return ((boolean[]) array).length;
        }
        if (array instanceof byte[]) {
            return ((byte[]) array).length;
        }
        if (array instanceof char[]) {
            return ((char[]) array).length;
        }
        if (array instanceof double[]) {
            return ((double[]) array).length;
        }
        if (array instanceof float[]) {
            return ((float[]) array).length;
        }
        if (array instanceof int[]) {
            return ((int[]) array).length;
        }
        if (array instanceof long[]) {
            return ((long[]) array).length;
        }
        if (array instanceof short[]) {
            return ((short[]) array).length;
        }
        // Reached only for a non-array argument; throwInvalidArray throws by itself, and the throw
        // here just lets the compiler see that getLength ends.
        throw throwInvalidArray(array);
    }

    private static RuntimeException throwInvalidArray(Object array) {
        if (array == null) {
            throw new NullPointerException("array == null");
        }
        if (!array.getClass().isArray()) {
            throw newNotArrayException(array);
        }
        throw newIncompatibleArrayException(array);
    }

    private static IllegalArgumentException newNotArrayException(Object array) {
        throw new IllegalArgumentException("Not an array: " + array.getClass());
    }

    private static IllegalArgumentException newIncompatibleArrayException(Object array) {
        throw new IllegalArgumentException("Array has incompatible type: " + array.getClass());
    }

    public static int[] toPrimitive(Integer[] array) {
        if (array == null) {
            return null;
        }
        if (array.length == 0) {
            return EMPTY_INTS;
        }
        final int[] result = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            // Each element is unboxed, so a null entry throws NullPointerException; an empty input
            // returns the shared EMPTY_INTS and a null input returns null.
            result[i] = array[i];
        }
        return result;
    }
}

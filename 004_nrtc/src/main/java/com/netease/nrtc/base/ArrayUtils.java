/*
 * Static helpers that answer emptiness and membership questions for arrays, treating a null array
 * as length zero. The public checks go through the private getLength, which reads the length of
 * any array type by testing its runtime class, so callers need no null check first.
 */
package com.netease.nrtc.base;

public final class ArrayUtils {
    private static final Integer[] EMPTY_INTEGER_ARRAY = new Integer[0];

    /**
     * Returns false for a null or empty array. A null target matches the first null element;
     * otherwise equals is called on the target. Example: contains(new String[]{"a", null}, null)
     * is true.
     */
    public static boolean contains(Object[] array, Object target) {
        boolean staff = false;
        if (!isEmpty(array)) {
            if (target == null) {
                for (int i = 0; i < array.length; i++) {
                    if (array[i] == null) {
                        staff = true;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < array.length; i++) {
                    if (target.equals(array[i])) {
                        staff = true;
                        break;
                    }
                }
            }
        }
        return staff;
    }

    public static boolean containsInt(int[] array, int target) {
        boolean staff = false;
        // getLength maps a null array to 0, so a null array returns false without reaching the
        // loop.
        if (!(getLength(array) == 0)) {
            for (int i = 0; i < array.length; i++) {
                if (target == array[i]) {
                    staff = true;
                    break;
                }
            }
        }
        return staff;
    }

    public static boolean isEmpty(Object[] array) {
        return getLength(array) == 0;
    }

    public static boolean isEmpty(byte[] array) {
        return getLength(array) == 0;
    }

    private static int getLength(Object array) {
        int length;
        if (array == null) {
            length = 0;
        } else if (array instanceof Object[]) {
            length = ((Object[]) array).length;
        } else if (array instanceof boolean[]) {
            length = ((boolean[]) array).length;
        } else if (array instanceof byte[]) {
            length = ((byte[]) array).length;
        } else if (array instanceof char[]) {
            length = ((char[]) array).length;
        } else if (array instanceof double[]) {
            length = ((double[]) array).length;
        } else if (array instanceof float[]) {
            length = ((float[]) array).length;
        } else if (array instanceof int[]) {
            length = ((int[]) array).length;
        } else if (array instanceof long[]) {
            length = ((long[]) array).length;
        } else if (array instanceof short[]) {
            length = ((short[]) array).length;
        } else {
            Class<?> clazz = array.getClass();
            if (array == null) {
                throw new NullPointerException("array == null");
            } else if (clazz.isArray()) {
                throw new IllegalArgumentException("Array has incompatible type: " + array.getClass());
            } else {
                // A non-array argument, such as a String, ends here with IllegalArgumentException.
                throw new IllegalArgumentException("Not an array: " + array.getClass());
            }
        }
        return length;
    }
}

package com.ralvera;

import java.util.Arrays;

/**
 * Array helpers: emptiness, boxing and content hashes.
 */
public final class ArrayUtils2 {
    private ArrayUtils2() {
    }

    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    public static Integer[] box(int[] array) {
        Integer[] boxed = new Integer[array.length];
        for (int i = 0; i < array.length; i++) {
            boxed[i] = array[i];
        }
        return boxed;
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}

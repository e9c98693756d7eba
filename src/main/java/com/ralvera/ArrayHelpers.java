package com.ralvera;

/**
 * Array helpers.
 */
public final class ArrayHelpers {
    static final Object[] EMPTY_OBJECTS = new Object[0];
    static final long[] EMPTY_LONGS = new long[0];
    static final int[] EMPTY_INTS = new int[0];

    /**
     * Rounds a count of ints up through the byte sizing. For example, need 5 gives 20 bytes, then
     * 20 bytes rounds to 20, which is 5 ints.
     */
    public static int idealIntArraySize(int need) {
        return idealByteArraySize(need * 4) / 4;
    }

    /**
     * Returns position of searched item if it exists, bitwise negation of
     * position where this item would be inserted otherwise
     */
    public static int binarySearch(int[] a, int count, int value) {
        int lo = 0;
        int hi = count - 1;

        while ( lo <= hi ) {
            // The unsigned shift keeps the midpoint correct even when lo + hi overflows int.
            final int mid = (lo + hi) >>> 1;
            final int midVal = a[mid];

            if ( midVal < value ) {
                lo = mid + 1;
            } else if ( midVal > value ) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }

        // ~lo is always negative, so a miss can be told apart from a hit. For example, inserting
        // at index 0 returns -1.
        return ~lo;
    }

    /**
     * Returns position of searched item if it exists, bitwise negation of
     * position where this item would be inserted otherwise
     */
    public static int binarySearch(long[] a, int count, long value) {
        int lo = 0;
        int hi = count - 1;

        while ( lo <= hi ) {
            final int mid = (lo + hi) >>> 1;
            final long midVal = a[mid];

            if ( midVal < value ) {
                lo = mid + 1;
            } else if ( midVal > value ) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int idealLongArraySize(int need) {
        // need * 8 overflows for very large counts, and the result then goes negative.
        return idealByteArraySize(need * 8) / 8;
    }

    /**
     * Given a requested number of bytes, returns the smallest (2^i - 12) for
     * i in [4, 32) that fits it, or the requested number itself.
     */
    private static int idealByteArraySize(int need) {
        // For example, need 20 gives 20 (32 - 12), and need 21 gives 52 (64 - 12). Above 2^31 -
        // 12, need comes back unchanged.
        for ( int i = 4; i < 32; i++ ) {
            if ( need <= (1 << i) - 12 ) {
                return (1 << i) - 12;
            }
        }

        return need;
    }

}

/*
 * Binary search over the sorted prefix of an int or long array. It returns the index of a match,
 * or a negative value that encodes where the value would be inserted. Both methods run the same
 * loop and differ only in element type and parameter order.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArrayUtils {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    // Searches the first size elements; returns the index, or the complement of the insertion point.
    public static final int binarySearchInt(int size, int value, int[] array) {
        Intrinsics.checkNotNullParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            // The unsigned shift halves the sum as if it were unsigned, so a low + high above
            // Integer.MAX_VALUE still yields the right midpoint.
            int mid = (low + high) >>> 1;
            int compare = Integer.compare(value, array[mid]);
            // Greater-or-equal moves low past mid, and only equality then returns mid, so with
            // duplicates the first equal element probed is returned.
            if (compare >= 0) {
                low = mid + 1;
                if (compare <= 0) {
                    return mid;
                }
            } else {
                high = mid - 1;
            }
        }
        // Example: size 3 over {2,4,6} searching 5 ends with low 2 and returns -3, and callers
        // recover the insertion point as ~result; with size 0 the loop is skipped and -1 is
        // returned.
        return ~low;
    }

    // Searches the first size elements; returns the index, or the complement of the insertion point.
    public static final int binarySearchLong(long[] array, int size, long value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int compare = Long.compare(value, array[mid]);
            if (compare >= 0) {
                low = mid + 1;
                if (compare <= 0) {
                    return mid;
                }
            } else {
                high = mid - 1;
            }
        }
        return ~low;
    }
}

/*
 * Wraps an array as a fixed-size, array-backed list through Arrays.asList.
 */
package app.collections;

import java.util.Arrays;
import java.util.List;

class ArraysJvm {
    static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}

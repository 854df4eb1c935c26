/*
 * Static facade gathering array helpers under one class. Each method passes its arguments
 * unchanged to ArraysImpl or to the inherited ArraysBase and returns any result. asList and the
 * copy and fill helpers go to ArraysImpl; the list conversion, index, first/last and sorting
 * helpers go to ArraysBase. No state is kept and no checks are added, so null handling, range
 * rules and exceptions are those of the target method.
 */
package app.collections;

import app.ranges.IndexRange;

import java.util.Comparator;
import java.util.List;

public final class ArraysUtilKt extends ArraysBase {
    /**
     * Routes to ArraysImpl rather than to this package's ArraysJvm, so whether the list is a view
     * or a copy depends on ArraysImpl.
     */
    public static <T> List<T> asList(T[] array) {
        return ArraysImpl.asList(array);
    }

    /**
     * The meaning and order of the three int arguments are fixed by ArraysImpl.copyInto; nothing
     * here validates them.
     */
    public static byte[] copyInto(byte[] array, byte[] other, int i, int i1, int i2) {
        return ArraysImpl.copyInto(array, other, i, i1, i2);
    }

    /**
     * mask and obj are forwarded untouched. Which of the int arguments the target replaces is
     * decided by ArraysImpl.
     */
    public static byte[] copyInto$default(byte[] array, byte[] other, int i, int i1, int i2, int mask, Object obj) {
        return ArraysImpl.copyInto$default(array, other, i, i1, i2, mask, obj);
    }

    public static Object[] copyInto$default(Object[] array, Object[] other, int i, int i1, int i2, int mask, Object obj) {
        return ArraysImpl.copyInto$default(array, other, i, i1, i2, mask, obj);
    }

    public static byte[] copyOfRange(byte[] array, int i, int i1) {
        return ArraysImpl.copyOfRange(array, i, i1);
    }

    public static <T> void fill(T[] array, T element, int i, int i1) {
        ArraysImpl.fill(array, element, i, i1);
    }

    public static void fill$default(Object[] array, Object element, int i, int i1, int mask, Object obj) {
        ArraysImpl.fill$default(array, element, i, i1, mask, obj);
    }

    /**
     * toList, toMutableList and copyToList are separate entry points into ArraysBase, so each
     * caller gets that method's own mutability.
     */
    public static <T> List<T> toList(T[] array) {
        return ArraysBase.toList(array);
    }

    public static <T> IndexRange indices(T[] array) {
        return ArraysBase.indices(array);
    }

    public static <T> int lastIndex(T[] array) {
        return ArraysBase.lastIndex(array);
    }

    public static char last(char[] array) {
        return ArraysBase.last(array);
    }

    public static <T> T first(T[] array) {
        return ArraysBase.first(array);
    }

    public static <T> List<T> sortedWith(T[] array, Comparator<? super T> comparator) {
        return ArraysBase.sortedWith(array, comparator);
    }

    public static <T> List<T> toMutableList(T[] array) {
        return ArraysBase.toMutableList(array);
    }

    public static <T> List<T> copyToList(T[] array) {
        return ArraysBase.copyToList(array);
    }
}

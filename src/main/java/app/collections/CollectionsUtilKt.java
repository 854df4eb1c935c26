/*
 * Static facade for list, set, iterable and sequence helpers. Each method passes its arguments
 * unchanged to one of six helper classes and returns any result. The six are CollectionsBase
 * (which it extends), ListBuilders, ListUtils, IterableUtils, SortUtils and
 * MutableCollectionUtils. No state is held and no checks are added, so behaviour on empty, null or
 * mismatched input is that of the target method. For example, what single or first does with an
 * empty source is decided in CollectionsBase.
 */
package app.collections;

import app.flow.Pair2;
import app.functions.ItemTransform;
import app.sequences.ElementSequence;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class CollectionsUtilKt extends CollectionsBase {
    public static <T> T last(List<? extends T> list) {
        return CollectionsBase.last(list);
    }

    /**
     * Wildcards let a Collection<Integer> and an Iterable<Integer> combine into a List<Number>
     * result type chosen by the caller.
     */
    public static <T> List<T> plus(Collection<? extends T> collection, Iterable<? extends T> iterable) {
        return CollectionsBase.plus(collection, iterable);
    }

    public static <T> List<T> plusElement(Collection<? extends T> collection, T obj) {
        return CollectionsBase.plusElement(collection, obj);
    }

    public static <T> T single(Iterable<? extends T> iterable) {
        return CollectionsBase.single(iterable);
    }

    public static <T> List<T> toList(Iterable<? extends T> iterable) {
        return CollectionsBase.toList(iterable);
    }

    public static <T> List<T> toMutableList(Collection<? extends T> collection) {
        return CollectionsBase.toMutableList(collection);
    }

    public static <T> Set<T> toSet(Iterable<? extends T> iterable) {
        return CollectionsBase.toSet(iterable);
    }

    /**
     * Pairs elements of the two iterables into Pair2 values; how unequal lengths are handled is
     * decided by CollectionsBase.zip.
     */
    public static <T, R> List<Pair2<T, R>> zip(Iterable<? extends T> iterable, Iterable<? extends R> other) {
        return CollectionsBase.zip(iterable, other);
    }

    /**
     * Single-element list from ListBuilders, while the vararg and mutable list builders below go
     * to ListUtils.
     */
    public static <T> List<T> listOf(T obj) {
        return ListBuilders.listOf(obj);
    }

    /**
     * Raw List and Comparable parameters mean the compiler checks no element type here. The three
     * ints, mask and obj pass to ListUtils unchanged.
     */
    public static int binarySearch$default(List list, Comparable obj, int i, int i2, int i3, Object obj2) {
        return ListUtils.binarySearch$default(list, obj, i, i2, i3, obj2);
    }

    public static <T> List<T> emptyList() {
        return ListUtils.emptyList();
    }

    public static <T> int lastIndex(List<? extends T> list) {
        return ListUtils.lastIndex(list);
    }

    public static <T> List<T> listOfVararg(T... elements) {
        return ListUtils.listOfVararg(elements);
    }

    public static <T> List<T> arrayListOf(T... elements) {
        return ListUtils.arrayListOf(elements);
    }

    public static <T> List<T> mutableListOf(T... elements) {
        return ListUtils.mutableListOf(elements);
    }

    public static <T> List<T> reversedCopy(List<? extends T> list) {
        return ListUtils.reversedCopy(list);
    }

    public static void noOp() {
        ListUtils.noOp();
    }

    public static <T> int indexOf(Iterable<? extends T> iterable, int element) {
        return IterableUtils.indexOf(iterable, element);
    }

    /**
     * The bound requires mutually comparable elements. The method returns nothing, so any ordering
     * effect lands in the list passed in.
     */
    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        SortUtils.sort(list);
    }

    /**
     * super on the target and extends on the source let, say, a Collection<Object> receive an
     * Iterable<String>. The returned boolean comes straight from MutableCollectionUtils.
     */
    public static <T> boolean addAll(Collection<? super T> collection, Iterable<? extends T> iterable) {
        return MutableCollectionUtils.addAll(collection, iterable);
    }

    public static <T> boolean addAllFromArray(Collection<? super T> collection, T[] elements) {
        return MutableCollectionUtils.addAllFromArray(collection, elements);
    }

    public static <T> ElementSequence<T> asSequence(Iterable<? extends T> iterable) {
        return CollectionsBase.asSequence(iterable);
    }

    public static <T> List<T> takeFirst(List<? extends T> list, int n) {
        return CollectionsBase.takeFirst(list, n);
    }

    public static <T> T first(List<? extends T> list) {
        return CollectionsBase.first(list);
    }

    /**
     * Every formatting option, the mask and obj go unchanged to CollectionsBase.joinTo$default,
     * and the Appendable it returns is passed back.
     */
    public static Appendable joinTo$default(Iterable iterable, Appendable appendable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, ItemTransform transform, int mask, Object obj) {
        return CollectionsBase.joinTo$default(iterable, appendable, separator, prefix, postfix, limit, truncated, transform, mask, obj);
    }
}

package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * commons-lang3's ArrayUtils with the app's set helpers (Guava Sets).
 */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {

    public static <T> Set<T> newSet() {
        return new HashSet<T>();
    }

    public static <T> HashSet<T> newHashSet() {
        return new HashSet<T>();
    }

    public static <T> HashSet<T> newHashSet(Iterable<? extends T> elements) {
        return Sets.newHashSet(elements);
    }

    public static <T> Set<T> copyOf(Iterable<? extends T> elements) {
        return Sets.newHashSet(elements);
    }

    public static <T> Set<T> copyToSet(Iterable<? extends T> elements) {
        return Sets.newHashSet(elements);
    }

    @SafeVarargs
    public static <T> Set<T> toSet(T... elements) {
        return Sets.newHashSet(elements);
    }

    public static <T> Set<T> toSet(Iterable<? extends T> elements) {
        return Sets.newHashSet(elements);
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... elements) {
        return ImmutableSet.copyOf(elements);
    }

    public static <T> Set<T> union(Iterable<? extends T> first, Iterable<? extends T> second) {
        return Sets.newHashSet(Iterables.concat(first, second));
    }

    public static <T> Set<T> difference(Set<T> set, Set<?> other) {
        return Sets.difference(set, other);
    }

    public static <T> Set<T> setDifference(Set<T> set, Set<?> other) {
        return Sets.difference(set, other);
    }

    public static <T> Set<T> filter(Set<T> set, Predicate<? super T> predicate) {
        return Sets.filter(set, predicate);
    }

    public static Object[] toArray(Collection<?> collection) {
        return collection.toArray();
    }
}

package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lazy iterable helpers over Guava's Iterables, with the app's own find and match variants.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <F, T> Iterable<T> transform(Iterable<F> from, Function<? super F, ? extends T> function) {
        return Iterables.transform(from, function);
    }

    public static <K, V1, V2> Map<K, V2> transformEntries(Map<K, V1> from, Maps.EntryTransformer<? super K, ? super V1, V2> transformer) {
        return Maps.transformEntries(from, transformer);
    }

    public static <T> Iterable<T> filter(Iterable<T> unfiltered, Predicate<? super T> predicate) {
        return Iterables.filter(unfiltered, predicate);
    }

    public static <T> Iterable<T> filterByType(Iterable<?> unfiltered, Class<T> type) {
        return Iterables.filter(unfiltered, type);
    }

    @SafeVarargs
    public static <T> Iterable<T> concat(Iterable<? extends T>... inputs) {
        return Iterables.concat(inputs);
    }

    public static <T> Iterable<T> concat(Iterable<? extends Iterable<? extends T>> inputs) {
        return Iterables.concat(inputs);
    }

    public static <T> Iterable<T> flatten(Iterable<? extends Iterable<? extends T>> inputs) {
        return Iterables.concat(inputs);
    }

    public static <T> List<T> merge(Iterable<? extends T> first, Iterable<? extends T> second) {
        return Lists.newArrayList(Iterables.concat(first, second));
    }

    public static <T> Iterable<T> intersection(Iterable<T> first, Iterable<?> second) {
        return Iterables.filter(first, Predicates.in(ImmutableSet.copyOf(second)));
    }

    public static <T> T find(Iterable<? extends T> iterable, Predicate<? super T> predicate) {
        return Iterables.find(iterable, predicate, null);
    }

    public static <T> T firstMatch(Iterable<? extends T> iterable, Predicate<? super T> predicate) {
        return Iterables.find(iterable, predicate, null);
    }

    public static <T> T findOrDefault(Iterable<? extends T> iterable, Predicate<? super T> predicate, T defaultValue) {
        return Iterables.find(iterable, predicate, defaultValue);
    }

    public static <T> T firstMatchOrDefault(Iterable<? extends T> iterable, Predicate<? super T> predicate, T defaultValue) {
        return Iterables.find(iterable, predicate, defaultValue);
    }

    public static <T> Optional<T> tryFind(Iterable<T> iterable, Predicate<? super T> predicate) {
        return Iterables.tryFind(iterable, predicate);
    }

    public static <T> Optional<T> findFirst(Iterable<T> iterable, Predicate<? super T> predicate) {
        return Iterables.tryFind(iterable, predicate);
    }

    public static <T> Optional<T> findFirstOrAbsent(Iterable<T> iterable, Predicate<? super T> predicate) {
        return Iterables.tryFind(iterable, predicate);
    }

    public static <T> int indexOf(Iterable<T> iterable, Predicate<? super T> predicate) {
        return Iterables.indexOf(iterable, predicate);
    }

    public static <T> boolean any(Iterable<T> iterable, Predicate<? super T> predicate) {
        return Iterables.any(iterable, predicate);
    }

    public static <T> boolean anyMatch(Iterable<T> iterable, Predicate<? super T> predicate) {
        return Iterables.any(iterable, predicate);
    }

    public static <T> boolean all(Iterable<T> iterable, Predicate<? super T> predicate) {
        return Iterables.all(iterable, predicate);
    }

    public static <T> T getFirst(Iterable<? extends T> iterable, T defaultValue) {
        return Iterables.getFirst(iterable, defaultValue);
    }

    public static <T> T firstOrDefault(Iterable<? extends T> iterable, T defaultValue) {
        return Iterables.getFirst(iterable, defaultValue);
    }

    public static <T> T get(Iterable<T> iterable, int position) {
        return Iterables.get(iterable, position);
    }

    /** The element at the position, or null past the end (a gallery's page with no image yet). */
    public static <T> T elementAt(Iterable<T> iterable, int position) {
        return Iterables.get(iterable, position, null);
    }

    public static boolean contains(Iterable<?> iterable, Object element) {
        return Iterables.contains(iterable, element);
    }

    public static boolean isEmpty(Iterable<?> iterable) {
        return iterable == null || Iterables.isEmpty(iterable);
    }

    public static int size(Iterable<?> iterable) {
        return Iterables.size(iterable);
    }

    public static int count(Iterable<?> iterable) {
        return Iterables.size(iterable);
    }

    public static <T> T[] toArray(Iterable<? extends T> iterable, Class<T> type) {
        return Iterables.toArray(iterable, type);
    }

    public static <T> boolean addAll(Collection<T> addTo, Iterable<? extends T> elementsToAdd) {
        return Iterables.addAll(addTo, elementsToAdd);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equal(a, b);
    }

    public static <T> T getLast(Iterable<T> iterable) {
        return Iterables.getLast(iterable);
    }

    public static <T> Iterable<T> skip(Iterable<T> iterable, int numberToSkip) {
        return Iterables.skip(iterable, numberToSkip);
    }

    public static <T> Iterable<T> filterNotNull(Iterable<T> iterable) {
        return Iterables.filter(iterable, Predicates.notNull());
    }

    public static boolean elementsEqual(Iterable<?> first, Iterable<?> second) {
        return Iterables.elementsEqual(first, second);
    }

    public static int sizeOf(Iterable<?> iterable) {
        return Iterables.size(iterable);
    }

    public static <T> T[] arrayOfEach(Iterable<? extends T> iterable, Class<T> type) {
        return Iterables.toArray(iterable, type);
    }

    /** Maps each key to the value at the same position; both iterables must be of the same length. */
    public static <K, V> Map<K, V> projection(Iterable<K> keys, Iterable<V> values) {
        Map<K, V> result = new LinkedHashMap<K, V>();
        Iterator<V> valueIterator = values.iterator();
        for (K key : keys) {
            result.put(key, valueIterator.next());
        }
        return result;
    }

    /** Groups the values by the key the function gives them, keeping their order. */
    public static <K, V> Map<K, List<V>> groupBy(Iterable<? extends V> values, Function<? super V, K> keyFunction) {
        Map<K, List<V>> result = new LinkedHashMap<K, List<V>>();
        for (V value : values) {
            K key = keyFunction.apply(value);
            List<V> group = result.get(key);
            if (group == null) {
                group = Lists.newArrayList();
                result.put(key, group);
            }
            group.add(value);
        }
        return result;
    }
}

/*
 * Static helpers over Iterables built on Guava, for pairing, mapping, grouping, reducing and
 * joining. zip is lazy, backed by ZippingIterable with a pair-building combiner. zipToMap, groupBy
 * and shuffled copy their input at once. max and firstOrAbsent fall back to null or absent on an
 * empty input, as reduce does.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import com.google.common.base.Function;

public final class CollectionUtils2 {

	public static <T1, T2> Iterable<ImmutablePair<T1, T2>> zip (Iterable<T1> left, Iterable<T2> right) {
		BinaryFunction<T1, T2, ImmutablePair<T1, T2>> pairBuilder = FunctionCombinators.pairBuilder();
		return new ZippingIterable<>(left, right, pairBuilder);
	}

	/**
	 * Both inputs must have the same size, counted with CollectionUtils.sizeOf, and the loop walks
	 * both iterators in step. A repeated key keeps its last value: keys [a, b, a] with values [1,
	 * 2, 3] give {a=3, b=2}. A null key or value makes ImmutableMap.copyOf throw.
	 */
	public static <Key, Value> ImmutableMap<Key, Value> zipToMap(Iterable<Key> keys, Iterable<Value> values) {
		int size = CollectionUtils.sizeOf(keys);
		Checks.checkArgument(size == CollectionUtils.sizeOf(values));

		Map<Key, Value>	builder = Maps.newHashMapWithExpectedSize(size);

		Iterator<Key> keyIter = keys.iterator();
		Iterator<Value> valueIter = values.iterator();

		for (int i = 0; i < size; i++)
			builder.put(keyIter.next(), valueIter.next());

		return ImmutableMap.copyOf(builder);
	}

	/**
	 * Each list keeps input order. Grouping [1, 2, 3, 4] by x % 2 gives {1=[1, 3], 0=[2, 4]}, and
	 * the lists inside the immutable map are still the mutable ArrayLists.
	 */
	public static <K, V> ImmutableMap<K, List<V>> groupBy(Iterable<V> target, Function<? super V, ? extends K> keyMapper) 
	{
		Map<K, List<V>> builder = Maps.newHashMap();

		for (V element : target) {
			K key = keyMapper.apply(element);

			List<V> subList = builder.get(key);
			if (subList == null) {
				subList = new ArrayList<>();
				builder.put(key, subList);
			}

			subList.add(element);
		}

		return ImmutableMap.copyOf(builder);
	}

	public static <T extends Comparable<T>> T max(Iterable<? extends T> target) {
		return max(target, Ordering.<T> natural());
	}
	
	public static <T> T max(Iterable<? extends T> target, Ordering<T> ordering) {
		return reduce(target, FunctionCombinators.orderingMax(ordering));
	}

	public static <T> Optional<T> firstOrAbsent(Iterable<? extends T> target) {
		return Optional.fromNullable(CollectionUtils.firstOrDefault(target, null));
	}

	/**
	 * An empty input returns null, and a single element comes back without reducer being called.
	 * For [a, b, c] the result is reducer(reducer(a, b), c).
	 */
	public static <T> T reduce(Iterable<? extends T> target, BinaryFunction<T, T, T> reducer) {
		T result = null;

		Iterator<? extends T> iter = target.iterator();
		if (iter.hasNext()) {
			result = iter.next();

			while(iter.hasNext())
				result = reducer.apply2(result, iter.next());
		}

		return result;
	}

	public static <T, U> Iterable<U> flatMap(Iterable<T> target, Function<? super T, ? extends Iterable<? extends U>> selector) {
		return CollectionUtils.flatten(CollectionUtils.transform(target, selector));
	}
	
	public static <T> List<T> shuffled(Iterable<T> target) {
		ArrayList<T> result = Lists.newArrayList(target);
		Collections.shuffle(result);
		return result;
	}

	/**
	 * The delimiter goes only between elements: [1, 2, 3] with ", " yields "1, 2, 3", and an empty
	 * input yields an empty string.
	 */
	public static <T> String join(Iterable<T> elements, String delimiter) {
		StringBuilder joined = new StringBuilder("");
		Iterator<T> iter = elements.iterator();

		while (iter.hasNext()) {
			joined.append(iter.next());
			if (iter.hasNext())
				joined.append(delimiter);
		}

		return joined.append("").toString();
	}

}

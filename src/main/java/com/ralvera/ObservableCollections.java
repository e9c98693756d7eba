/*
 * Factory methods and wrapper types that put a caller's collection behind ImmutableSnapshot. The
 * target is stored by reference, not copied, so changes made directly to it reach snapshot only at
 * the next read. Only ObservableMap, built on ObservableSnapshot, notifies observers after each
 * read. ObservableImmutableMap and ObservableList refresh their snapshot but notify nobody.
 */
package com.ralvera;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.google.common.base.Function;

@SuppressWarnings("unchecked")
public final class ObservableCollections {

	/**
	 * Calls read on a snapshot with a reader, so read can be passed around as a raw two-argument
	 * function. The casts are unchecked.
	 */
	private static final BinaryFunction readInvoker = new BinaryFunction() {
		@Override
		public Object apply2(Object snapshot, Object reader) {
			return ((ImmutableSnapshot) snapshot).read((Function) reader);
		}
	};
	
	public static class ObservableCollection<T, CollectionT extends Collection<T>, ImmutableCollectionT extends ImmutableCollection<T>> 
		extends ImmutableSnapshot<CollectionT, ImmutableCollectionT>
	{
		public ObservableCollection(CollectionT target, Function<CollectionT, ImmutableCollectionT> createSnapshot) {
			super(target, createSnapshot);
		}

		/**
		 * adder adds an element to the set passed to it, not to this collection, and returns
		 * GeneralUtils.nullVoid. remover removes one the same way.
		 */
		public final BinaryFunction<Set<T>, T, Void> adder = new SetAdder<T>();

		public final BinaryFunction<Set<T>, T, Void> remover = new SetRemover<T>();

	}

	public static final class ObservableMap<K, V> extends ObservableSnapshot<Map<K, V>, ImmutableMap<K, V>> {
		public ObservableMap(Map<K, V> target) {
			super(target, new MapCopier<K, V>());
		}
	}

	public static final class ObservableImmutableMap<K, V> extends ImmutableSnapshot<Map<K, V>, ImmutableMap<K, V>> {
		public ObservableImmutableMap(Map<K, V> target) {
			super(target, new MapCopier<K, V>());
		}
	}

	public static final class ObservableList<T> extends ObservableCollection<T, List<T>, ImmutableList<T>> {
		public ObservableList(List<T> target) {
			super(target, new ListCopier<T>());
		}
	}

	public static <T> ObservableList<T> observableList(List<T> target) {
		return new ObservableList<>(target);
	}

	public static <K, V> ObservableImmutableMap<K, V> observableImmutableMap(Map<K, V> target) {
		return new ObservableImmutableMap<>(target);
	}

	public static <K, V> ObservableMap<K, V> observableMap(Map<K, V> target) {
		return new ObservableMap<>(target);
	}

	static final class SetAdder<T> implements BinaryFunction<Set<T>, T, Void> {
		@Override
		public Void apply2(Set<T> set, T element) {
			set.add(element);
			return GeneralUtils.nullVoid;
		}		
	}

	static final class SetRemover<T> implements BinaryFunction<Set<T>, T, Void> {
		@Override
		public Void apply2(Set<T> set, T element) {
			set.remove(element);
			return GeneralUtils.nullVoid;
		}		
	}

}

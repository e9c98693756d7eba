/*
 * Keyed store that merges each incoming value into the one already stored under the same ID.
 * addValue and updateAll pass values through MergingFunction into addAll; addAll is not
 * overridden, so calling it directly stores values unmerged.
 */
package com.ralvera;

import java.util.Collections;
import com.google.common.base.Function;

public abstract class MergeableStore<T, Key, Value extends Mergeable<Key, Value>> 
		extends KeyedStore<T, Key, Value> implements ValueSet<T, Key, Value> {

	@Override
	public final void addValue(Value value) {
		updateAll(Collections.singleton(value));
	}

	public final class MergingFunction implements Function<Value, Value> {
		protected MergingFunction() {}

		@Override
		public Value apply(Value input) {
			Value other = get(Checks.checkNotNull(input.getID()));
			// Example: with A stored under ID 7, adding B with ID 7 stores A.mergeUpdate(B); with
			// nothing stored under 7, B is stored as is.
			return (other != null) ? other.mergeUpdate(input) : input;
		}
	}
	protected final MergingFunction mergeFunction = new MergingFunction();
	
	public final void updateAll(Iterable<Value> values) {
		addAll(CollectionUtils.transform(values, mergeFunction));
	}
}

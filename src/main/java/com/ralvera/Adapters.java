/*
 * Holds MappingAdapter, a wrapper that shows a typed list adapter's items through a mapping
 * function, while count, ids and views come from the wrapped adapter through WrapperAdapter.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

public final class Adapters {
    public static final class MappingAdapter<T, U> extends WrapperAdapter<TypedListAdapter<T>> implements TypedListAdapter<U> {
        private final Function<? super T, ? extends U> mapper;

        public MappingAdapter(TypedListAdapter<T> wrapped, Function<? super T, ? extends U> mapper) {
            // A null mapper fails here, at construction, rather than on the first getItem.
            this.mapper = Preconditions.checkNotNull(mapper);
            setWrappedAdapter(wrapped);
        }

        @Override
        public final U getItem(int position) {
            final T sourceItem = getWrappedAdapter().getItem(position);
            // The mapper runs on every call, and nothing is cached.
            return this.mapper.apply(sourceItem);
        }
    }
}

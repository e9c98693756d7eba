package com.ralvera;

import com.google.common.base.Function;

/**
 * The images an album holds now: the current value of its observable list.
 */
public final class ImageContainerFunction implements Function<ObservableValue2<? extends Iterable<?>>, Iterable<?>> {
    @Override
    public Iterable<?> apply(ObservableValue2<? extends Iterable<?>> album) {
        return album.get();
    }
}

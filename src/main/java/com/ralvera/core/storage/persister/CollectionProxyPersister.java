package com.ralvera.core.storage.persister;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.ralvera.utils.CodeStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dao wrapper which delegates work to another dao.
 * It converts input data collection to the output collection which has type of delegate dao data collection.
 * The delegate dao could be of any type and implementation.
 * Wrapper uses collectionTransformationFunction parameter of #of() to convert input data collection to output data collection.
 * @param <I> data type of this dao (and type of input collection)
 * @param <O> data type of a delegate dao (and type of output collection)
 */
public class CollectionProxyPersister <I, O> implements Persister<I> {
    private static final Logger log = LoggerFactory.getLogger(CollectionProxyPersister.class);

    private final Persister<O> delegate;
    private final Function<? super I, ? extends Iterable<? extends O>> transformation;

    /**
     * Creates wrapper with convert function
     * @param delegate delegate dao
     * @param collectionTransformationFunction function used to convert input collection to delegate dao input collection type
     * @param <I> data type of this dao (and type of input collection)
     * @param <O> data type of a delegate dao (and type of output collection)
     * @return wrapper object
     */
    public static <I, O> CollectionProxyPersister<I, O> of(Persister<O> delegate, Function<? super I, ? extends Iterable<? extends O>> collectionTransformationFunction) {
        return new CollectionProxyPersister<I, O>(delegate, collectionTransformationFunction);
    }

    /**
     * Restore is not supported, because the transformation only maps input items to output items
     * and cannot be reversed.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Iterable<I> restore() {
        return (Iterable<I>) CodeStyle.stub();
    }

    @Override
    public void overwrite(Iterable<? extends I> data) {
        delegate.overwrite(transform(data, transformation));
    }

    @Override
    public void putUpdate(Iterable<? extends I> data) {
        delegate.putUpdate(transform(data, transformation));
    }

    @Override
    public void remove(Iterable<? extends I> data) {
        delegate.remove(transform(data, transformation));
    }

    @Override
    public void cleanup() {
        delegate.cleanup();
    }

    /**
     * Each input item maps to a collection of delegate items, which are flattened into one
     * sequence, e.g. items A and B mapping to [a1, a2] and [b1] give [a1, a2, b1].
     */
    private static <I, O> Iterable<? extends O> transform(
            Iterable<? extends I> input,
            Function<? super I, ? extends Iterable<? extends O>> transformation) {

        // Both Iterables calls return lazy views, so the transformation runs again each time the
        // delegate iterates the result.
        return Iterables.concat(Iterables.transform(input, transformation));
    }

    public CollectionProxyPersister(Persister<O> delegate, Function<? super I, ? extends Iterable<? extends O>> transformation) {
        this.delegate = delegate;
        this.transformation = transformation;
    }
}

/*
 * A keyed in-memory store that mirrors its changes to an optional AsyncPersister. restore loads
 * persisted values in, persist writes the whole value set, and adds, removals, putAll and clear
 * also send the change to the persister. A null persister skips every persister call, and restore
 * and persist then return completed futures. Only those two methods return the persister's future;
 * the others drop it.
 */
package com.ralvera;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;

public abstract class AbstractPersistentCache<T, Key, Value extends Mergeable<Key, Value>> extends KeyedStore<T, Key, Value> implements Syncable {
    public final Logger logger = LoggerFactory.getLogger(getClass());
    protected final AsyncPersister<Value> persister;
    private final RestoreFunction restorer;
    private final Function<Key, Value> loader;


    public AbstractPersistentCache(AsyncPersister<Value> persister) {
        this.restorer = new RestoreFunction();
        this.loader = new LoadFunction();
        this.persister = persister;
    }

    final class LoadFunction implements Function<Key, Value> {
        @Override public final Value apply(@Nonnull Key input) {
            return AbstractPersistentCache.this.get(input);
        }
    }

    /**
     * Calling KeyedStore's addAll through AbstractPersistentCache.super skips this class's addAll,
     * so restored values are not sent back to the persister.
     */
    final class RestoreFunction implements Function<Iterable<Value>, Void> {
        @Override public final Void apply(Iterable<Value> restored) {
            logger.debug("Restored values: {}", restored.toString());
            AbstractPersistentCache.super.addAll(restored);
            return GeneralUtils.nullVoid;
        }
    }

    @Override public final ListenableFuture<Void> restore() {
        return persister == null ? Futures.immediateFuture(GeneralUtils.nullVoid) : Futures.transform(persister.load(), restorer);
    }

    public Value removeKeyAndPersisted(Key key) {
        // The current entry is removed from the persister before the superclass removeKey runs.
        if(persister != null) persister.remove(Collections.singleton(get(key)));
        // super.removeKey is needed here: removeKey is overridden to call this method and would
        // recurse.
        return super.removeKey(key);
    }

    @Override public List<Value> removeValues(Iterable<Key> keys, boolean notify) {
        // Each key is looked up through get first, and the matching values are removed from the
        // persister before the superclass removeValues; a key with no value has nothing to remove.
        if(persister != null) persister.remove(ImmutableSet.copyOf(CollectionUtils.filter(CollectionUtils.transform(keys, loader), Predicates.notNull())));
        return super.removeValues(keys, notify);
    }

    /**
     * With a JsonFilePersister behind the AsyncPersister, the add task fails with
     * UnsupportedOperationException inside the dropped future, and the values reach the file only
     * through persist or putAll.
     */
    @Override public final void addAll(Iterable<? extends Value> values) {
        if(persister != null) persister.add(values);
        super.addAll(values);
    }

    @Override public final ListenableFuture<Void> persist() {
        return persister == null ? Futures.immediateFuture(GeneralUtils.nullVoid) : persister.save(map.values());
    }

    @Override public Value removeKey(Key o) {
        return removeKeyAndPersisted(o);
    }

    public void putAll(Iterable<? extends Value> values) {
        if(persister != null) persister.save(values);
        // Maps.uniqueIndex throws IllegalArgumentException on two values with the same key; that
        // happens after the save above was already submitted and before the store changes.
        final Map entries = Maps.uniqueIndex(values, FunctionCombinators.idFunction());
        // Example: with keys A and B stored and new values keyed B and C, B is replaced, C is
        // added and A is dropped.
        dispatcher.run(new Runnable() {
            @Override public final void run() {
                map.putAll(entries);
                // drop every stored key that is not among the new values
                map.keySet().removeAll(ArrayUtils.filter(map.keySet(), Predicates.not(Predicates.in(entries.keySet()))));
                onChanged();
            }});
        notifyObservers();
    }

    @Override public final void clear() {
        if(persister != null) dispatcher.run(new Runnable() {
            @Override public final void run() {
                persister.clear();
            }});
        super.clear();
        onChanged();
    }
}

/*
 * A keyed in-memory store of values indexed by their ID that mirrors its changes to an optional
 * AsyncPersister. restore adds loaded values without writing them back, persist saves every stored
 * value, addAll and removeKey update the persister before the store, and replaceAll swaps the
 * whole content. A null persister skips every persister call, and restore and persist then return
 * completed futures.
 */
package com.ralvera;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;

public abstract class AbstractPersistentMap<T, Key, Value extends Identifiable<Key>> extends KeyedStore<T, Key, Value> implements Syncable {
    public final Logger logger = LoggerFactory.getLogger(getClass());
    public final AsyncPersister<Value> persister;
    private final RestoreFunction restorer;

    public AbstractPersistentMap(AsyncPersister<Value> persister) {
        this.restorer = new RestoreFunction();
        this.persister = persister;
    }

    /**
     * Goes to KeyedStore's addAll through super, so restored values are not written back through
     * this class's addAll.
     */
    final class RestoreFunction implements Function<Iterable<Value>, Void> {
        @Override public final Void apply(Iterable<Value> restored) {
            AbstractPersistentMap.super.addAll(restored);
            return GeneralUtils.nullVoid;
        }
    }

    @Override public ListenableFuture<Void> restore() {
        return persister == null ? Futures.immediateFuture(GeneralUtils.nullVoid) : Futures.transform(persister.load(), restorer);
    }

    @Override public final void addAll(Iterable<? extends Value> values) {
        if(persister != null) persister.add(values);
        super.addAll(values);
    }

    @Override public final ListenableFuture<Void> persist() {
        return persister == null ? Futures.immediateFuture(GeneralUtils.nullVoid) : persister.save(map.values());
    }

    @Override public Value removeKey(Key key) {
        // The stored copy of the entry is deleted before the superclass removeKey.
        if(persister != null) persister.remove(Collections.singleton(get(key)));
        return super.removeKey(key);
    }

    /**
     * The values are saved first. The map is then cleared and refilled on the dispatcher, keyed by
     * each ID.
     */
    public final void replaceAll(final Iterable<? extends Value> values) {
        if(persister != null) persister.save(values);
        dispatcher.run(new Runnable() {
            @Override public final void run() {
                map.clear();
                // Map.put keeps the last of several values with one ID, unlike the cache's putAll,
                // whose Maps.uniqueIndex throws on them.
                for(Value obj : values) map.put(obj.getID(), obj);
            }});
        // onChanged and notifyObservers run outside the dispatched task.
        onChanged();
        notifyObservers();
    }
}

/*
 * Holds the current calls as an immutable two-way map from id to call, and replaces the whole map
 * under a lock on each change. Readers use whichever map is current without taking the lock.
 * Registering a call also attaches a listener that notifies registry observers on each update,
 * start and end, and that detaches itself on end. Removal is done elsewhere, by rebuilding the map
 * without the call's id.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.ralvera.client.calls.Call;

import java.util.Iterator;

public final class CallRegistryImpl implements CallController3.CallRegistry {
    private final ObservableValue<CallController3.CallRegistry> observers = new ObservableValue<>(this);

    /**
     * Serialises map replacements; BaseCallController takes this same lock when it removes a call.
     */
    final SynchronizedExecutor lock = SynchronizedExecutor.create();
    /**
     * Package-visible; it starts empty and is replaced, never changed in place.
     */
    BiMap<String, Call> calls = ImmutableBiMap.of();

    @Override
    public Call getCall(String callID) {
        return calls.get(callID);
    }

    @Override
    public String getCallID(Call call) {
        // The inverse view finds the id for a call and gives null when the call is not registered.
        return calls.inverse().get(call);
    }

    @Override
    public boolean isEmpty() {
        return calls.isEmpty();
    }

    @Override
    public boolean addObserver(Observer<? super CallController3.CallRegistry> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public int size() {
        return calls.size();
    }

    public Call register(final Call call) {
        // The listener is attached before the call enters the map, so an event in between notifies
        // observers while the call is still missing from the registry.
        call.addListener(new RegistryCallObserver());
        final String callID = call.getId();

        lock.run(new Runnable() {
            @Override
            public void run() {
                // ImmutableBiMap's builder throws IllegalArgumentException on a duplicate key or
                // value, so registering the same id or the same call twice fails here.
                calls = ImmutableBiMap.<String, Call>builder()
                        .putAll(calls)
                        .put(callID, call)
                        .build();
            }
        });
        notifyObservers();
        return call;
    }


    @Override
    public Iterator<Call> iterator() {
        // Iterates the map that is current at this moment, so later registrations are not seen.
        return calls.values().iterator();
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super CallController3.CallRegistry> observer) {
        return observers.removeObserver(observer);
    }

    final class RegistryCallObserver implements Call.Listener {

        private RegistryCallObserver() {}

        /**
         * Detaches on end but keeps notifying for updates already queued.
         */
        @Override
        public void onCallEnded(Call call) {
            call.removeListener(this);
            notifyObservers();
        }

        @Override
        public void handleUpdate(Call entity) {
            notifyObservers();
        }

        @Override
        public void onCallStarted(Call call) {
            notifyObservers();
        }
    }
}

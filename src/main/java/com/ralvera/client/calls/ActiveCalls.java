/*
 * Registry of live calls keyed by UUID and observable as a whole; each watched call gets its own
 * listener that re-notifies this registry's observers on call events. The map is an immutable
 * BiMap that is replaced wholesale under the object lock on every change. Readers and iterators
 * therefore see a complete snapshot, and lookups work both by ID and by call.
 */
package com.ralvera.client.calls;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class ActiveCalls implements Calls.Active {

    private final ObservableSupport<Calls.Active> observableSupport = new ObservableSupport<>( this );
    /**
     * Starts empty. ImmutableBiMap rejects duplicate keys and duplicate values, so putting the
     * same call or the same ID twice makes build() throw.
     */
    private BiMap<UUID, Call> callsMap = ImmutableBiMap.of();

    //region Calls.Active implementation
    @Override
    public boolean isEmpty() {
        return callsMap.isEmpty();
    }

    @Override
    public int size() {
        return callsMap.size();
    }

    @Override
    public Call get( UUID id ) {
        return callsMap.get( id );
    }

    @Override
    public Map<UUID, Call> asMap() {
        return ImmutableMap.copyOf( callsMap );
    }

    @Override
    public UUID idOf( Call call ) {
        return callsMap.inverse().get( call );
    }
    //endregion

    public Call watchForCall( Call call ) {
        // The listener is attached before the call is stored, and the call is returned so callers
        // can chain, as AbstractCalls does with addListener.
        call.addListener( new CallListener() );
        put( call.getCallID(), call );
        notifyObservers();
        return call;
    }

    public void removeCall( Call call ) {
        // Observers are notified even when the call was not in the map.
        remove( call );
        notifyObservers();
    } // removeCall

    //region Iterable implementation
    @Override
    public Iterator<Call> iterator() {
        return callsMap.values().iterator();
    }
    //endregion

    // * PRIVATE *

    private void put( UUID uuid, Call call ) {
        synchronized ( this ) {
            callsMap = ImmutableBiMap.<UUID, Call>builder()
                    .putAll( callsMap )
                    .put( uuid, call )
                    .build();
        } // synchronized
    } // put

    private void remove( Call call ) {
        synchronized ( this ) {
            // If the call is absent, id is null, no key matches it, and the rebuilt map holds the
            // same entries as before.
            UUID id = idOf( call );
            ImmutableBiMap.Builder<UUID, Call> builder = ImmutableBiMap.builder();
            for ( Map.Entry<UUID, Call> entry : callsMap.entrySet() )
                if ( ObjectUtils.notEqual( entry.getKey(), id ) ) builder.put( entry );
            this.callsMap = builder.build();
        } // synchronized
    } // remove

    //region Observable implementation
    @Override
    public void addObserver( Observer<? super Calls.Active> observer ) {
        observableSupport.addObserver( observer );
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver( Observer<? super Calls.Active> observer ) {
        observableSupport.removeObserver( observer );
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }
    //endregion

    // * NESTED CLASSES *

    private class CallListener implements Call.Listener {
        @Override
        public void handleUpdate( Call updatedObject ) {
            notifyObservers();
        } // handleUpdate

        @Override
        public void onCallEnded( Call call ) {
            // Detaching on end stops the ended call from notifying this registry again; removing
            // it from the map is left to removeCall.
            call.removeListener( this );
            notifyObservers();
        } // onCallEnded

        @Override
        public void onCallStarted( Call call ) {
            notifyObservers();
        } // onCallStarted
    } // CallListener

} // ActiveCalls

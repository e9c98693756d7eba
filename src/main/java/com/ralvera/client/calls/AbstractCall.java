/*
 * Base for calls that holds the opponent and fans out events to listeners: notifyChanged goes
 * through ObservableSupport, while notifyFinished and notifyEstablished call the lifecycle
 * callbacks directly. Subclasses drive the lifecycle by calling these protected methods.
 */
package com.ralvera.client.calls;

import com.google.common.collect.Sets;
import com.ralvera.utils.observers.ObservableSupport;

import java.util.Set;

import lombok.NonNull;

/**
 * Initial Observable implementation for Call lifecycle
 */
public abstract class AbstractCall implements Call {

    private final ObservableSupport<Call> observableSupport = new ObservableSupport<>( this );
    /**
     * Copy-on-write, so a listener may remove itself inside onCallFinished, as the calls
     * registry's listener does, while the loop keeps iterating its snapshot.
     */
    private final Set<Listener> callListeners = Sets.newCopyOnWriteArraySet();

    @NonNull
    private final Person opponent;

    //region Observable implementation
    @Override
    public void addListener( Listener listener ) {
        observableSupport.addObserver( listener );
        callListeners.add( listener );
    }

    @Override
    public void removeListener( Listener listener ) {
        observableSupport.removeObserver( listener );
        callListeners.remove( listener );
    }
    //endregion

    protected void notifyChanged() {
        observableSupport.notifyObservers();
    }

    protected void notifyFinished() {
        for ( Listener listener : callListeners ) listener.onCallFinished( this );
    }

    protected void notifyEstablished() {
        for ( Listener listener : callListeners ) listener.onCallEstablished( this );
    }

    @Override @NonNull
    public Person getOpponent() {
        return opponent;
    }

    public AbstractCall( @NonNull Person opponent ) {
        this.opponent = opponent;
    }

}

/*
 * Holds the user's own outgoing presence as a base presence plus an optional override, both in
 * atomic references. The effective presence is the override when one is set and the base
 * otherwise. applyPresence and setOverride send the effective presence through the sync adapter
 * and notify observers, but only when the stored value actually changed; swapBasePresence only
 * replaces the base. The returned Optional is absent when nothing was sent.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Optional;
import com.ralvera.client.presence.InstancePresence;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.ObjectUtils;

final class PresenceHolder implements PresenceState {
    /**
     * Null means no override is active.
     */
    private final AtomicReference<InstancePresence> overridePresence = new AtomicReference<>();
    /**
     * Observers read their value through getPresence, so they see the effective presence, not the
     * raw base.
     */
    private final ObservableValue<InstancePresence> observers = new ObservableValue<InstancePresence>() {
        @Override
        public final InstancePresence getValue() {
            return getPresence();
        }
    };
    private final AtomicReference<InstancePresence> basePresence;
    private final PresenceSyncAdapter syncAdapter;

    public PresenceHolder(InstancePresence initialPresence, PresenceSyncAdapter syncAdapter) {
        basePresence = new AtomicReference<>(Preconditions.checkNotNull(initialPresence));
        this.syncAdapter = Preconditions.checkNotNull(syncAdapter);
    }

    private ListenableFuture<Void> sendCurrent() {
        InstancePresence presence = getPresence();
        return syncAdapter.sendPresence(presence);
    }

    @Override
    public final Optional<ListenableFuture<Void>> applyPresence(InstancePresence applied) {
        // The base is replaced first, even when nothing gets sent, so later reads see the new
        // base.
        InstancePresence previousBasePresence = swapBasePresence(applied);
        // An equal presence leaves nothing to send and returns absent.
        if (ObjectUtils.notEqual(previousBasePresence, applied)) {
            Optional<InstancePresence> currentOverride = getOverride();
            if (currentOverride.isPresent()) {
                // With an override active, the base is not what gets sent, so only the new custom
                // status is carried onto the override. Example: base Online "hi", override OnCall
                // "hi"; applying Online "lunch" sets the override to OnCall "lunch" and sends
                // that.
                return setOverride(currentOverride.get().withCustomStatus(applied.customStatus));
            } else {
                // The send starts before observers are notified.
                ListenableFuture<Void> result = sendCurrent();
                observers.notifyObservers();
                return Optional.of(result);
            }
        } else {
            return Optional.absent();
        }
    }

    @Override
    public final InstancePresence getPresence() {
        return getOverride().or(getBasePresence());
    }

    @Override
    public final boolean addObserver(Observer<? super InstancePresence> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final Optional<ListenableFuture<Void>> setOverride(InstancePresence presence) {
        // getAndSet compares against the exact value replaced, even when calls overlap.
        InstancePresence previous = overridePresence.getAndSet(presence);
        if (ObjectUtils.notEqual(previous, presence)) {
            ListenableFuture<Void> future = sendCurrent();
            observers.notifyObservers();
            return Optional.of(future);
        } else {
            return Optional.absent();
        }
    }

    @Override
    public final InstancePresence getBasePresence() {
        return basePresence.get();
    }

    @Override
    public final Optional<InstancePresence> getOverride() {
        return Optional.fromNullable(overridePresence.get());
    }

    @Override
    public final InstancePresence swapBasePresence(InstancePresence presence) {
        // Rejects null and returns the previous base.
        return basePresence.getAndSet(Preconditions.checkNotNull(presence));
    }

    @Override
    public final Optional<ListenableFuture<Void>> clearOverride() {
        // Clearing an absent override returns absent. Clearing a present one sends the base
        // presence.
        return setOverride(null);
    }

    @Override
    public final InstancePresence get() {
        return getPresence();
    }

    @Override
    public final void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final boolean removeObserver(Observer<? super InstancePresence> observer) {
        return observers.removeObserver(observer);
    }
}

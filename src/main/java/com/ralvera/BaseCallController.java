/*
 * Starts outgoing calls, keeps a registry of them and ties the user's presence to them.
 * initiateCall makes an id, queues a contact update on the disk executor and asks the subclass to
 * create the call. When that future succeeds, it registers the call and attaches a shared
 * observer. The observer sets an OnCall presence override when the call starts; when the call
 * ends, it removes the call from the registry and clears the override. Observers of the controller
 * are kept apart from observers of the registry.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.collect.ImmutableBiMap;
import com.ralvera.client.calls.Call;
import com.ralvera.client.presence.InstancePresence;

import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;

public abstract class BaseCallController implements CallController3 {
    public CallController3.CallEndListener listener;
    private final ObservableValue<CallController3> observers = new ObservableValue<>(this);

    public final CallRegistryImpl registry = new CallRegistryImpl();
    /**
     * Source of call ids; initiateCall lowercases each one before using it.
     */
    private final Supplier<String> idGenerator = new IdGenerator("cid", 16);
    public final WiperClientApi client;
    public final ContactsManager contacts;
    public final AccountCache presences;
    public final ListeningScheduledExecutorService executor;
    public final CallRegisteringObserver observerAdapter;

    public BaseCallController(WiperClientApi client,
                       ContactsManager contacts,
                       AccountCache presences,
                       PresenceManager presenceManager) {
        this.client = Preconditions.checkNotNull(client);
        this.contacts = Preconditions.checkNotNull(contacts);
        this.presences = Preconditions.checkNotNull(presences);
        // Background work, such as the contact update queued for each call, runs on the client's
        // disk executor.
        this.executor = client.getDiskExecutor();
        // One adapter is shared by every call registered through initiateCall, and it writes into
        // the presence manager's presence state.
        this.observerAdapter = new CallRegisteringObserver(presenceManager.presenceState);
    }

    public abstract ListenableFuture<Call> createCall(String callID, CallOpponent peer, boolean video);

    @Override
    public CallPromise initiateCall(Contact contact, boolean video) {
        // The id is fixed before the call exists, so the returned promise can carry it while the
        // future is still pending.
        final String callID = idGenerator.get().toLowerCase();
        // Queued and not awaited; the call is created without waiting for this task.
        executor.execute(new ConversationRemover(contact.getAccount()));
        ListenableFuture<Call> future = createCall(callID, new CallOpponents.ContactOpponent(contact), video);

        // The call is registered only once the future succeeds, and the promise has already been
        // returned by then.
        Futures.addCallback(future, new FutureCallback<Call>() {
            @Override
            public void onSuccess(Call call) {
                // register attaches the registry's own listener and returns the same call, so the
                // presence adapter is attached after it.
                registry.register(call).addListener(observerAdapter);
            }

            @Override
            public void onFailure(@Nonnull Throwable t) {
                throw Exceptions.unsupported(t.getMessage());
            }
        });

        // createCall is given callID, but register keys the call by call.getId(), so lookups by
        // this id find the call only if the subclass built it with that id.
        return CallPromise.of(callID, contact, future);
    }

    @Override
    public final void setEndListener(CallEndListener newListener) {
        listener = newListener;
    }

    @Override
    public boolean addObserver(Observer<? super CallController3> observer) {
        return observers.addObserver(observer);
    }

    /**
     * Removes this call's entry. Under the registry lock it looks up the call's id and rebuilds
     * the immutable map without that key. Registry observers are notified after the lock is
     * released.
     */
    public void registerCall(final Call call) {
        final CallRegistryImpl callRegistry = registry;

        callRegistry.lock.run(new Runnable() {
            @Override
            public void run() {
                // For a call that is not registered this is null, and no key equals null, so the
                // map is rebuilt unchanged.
                final String callID = callRegistry.getCallID(call);

                ImmutableBiMap.Builder<String, Call> builder = ImmutableBiMap.builder();
                for (Map.Entry<String, Call> entry : callRegistry.calls.entrySet()) {
                    if (!ObjectUtils.equals(entry.getKey(), callID)) {    //remove entry by EXACTLY(!) same callID
                        builder.put(entry);
                    }
                }
                // A new map is assigned instead of editing the old one, so code still iterating
                // the old map is unaffected.
                callRegistry.calls = builder.build();
            }
        });
        callRegistry.notifyObservers();
    }

    @Override
    public final CallRegistry getRegistry() {
        return registry;
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super CallController3> observer) {
        return observers.removeObserver(observer);
    }

    /**
     * Used when a call ends: removes the call's entry from the registry, clears any presence
     * override, then stops listening to the call.
     */
    final class CallRegisteringObserver extends PresenceUpdater {
        public CallRegisteringObserver(PresenceState presenceState) {
            super(presenceState);
        }

        @Override
        public void onCallEnded(Call call) {
            // The registry entry goes first; the parent then clears the override and detaches, and
            // the removeListener call below repeats that detach.
            registerCall(call);
            super.onCallEnded(call);
            call.removeListener(this);
        }
    }

    /**
     * Turns the start and end of a call into a presence override. A start sets OnCall only if no
     * override exists. An end clears any override present, including one that no call set.
     */
    static class PresenceUpdater implements Call.Listener {
        private final PresenceState presenceTarget;

        private PresenceUpdater(PresenceState presenceTarget) {
            this.presenceTarget = presenceTarget;
        }

        @Override
        public void onCallEnded(Call call) {
            // On end, clears a presence override if one is set and stops listening.
            if (presenceTarget.getOverride().isPresent()) {
                presenceTarget.clearOverride();
            }
            call.removeListener(this);
        }

        @Override
        public final void handleUpdate(Call entity) {
            //do nothing
        }

        @Override
        public final void onCallStarted(Call call) {
            // On start, sets an OnCall override only when none exists already. It points
            // callOpponentId at the peer and is stamped with the current time.
            if (!presenceTarget.getOverride().isPresent()) {
                InstancePresence basePresence = presenceTarget.getBasePresence();
                AccountId personId = call.getPeer().getPersonID();
                InstancePresence override = basePresence.withType(InstancePresence.Type.OnCall);
                // withType may carry over a callOpponentId from the base presence. When that id
                // differs from the peer's, a new presence is built that copies every other field
                // and uses the peer's id.
                if (!ObjectUtils.equals(override.callOpponentId, personId.toString())) {
                    override = new InstancePresence(override.instanceId, override.type, override.mobile, override.customStatus, override.timestamp, override.liveRoomId, personId.toString());
                }
                // withTimestamp replaces the timestamp copied from the base presence with the
                // current time.
                presenceTarget.setOverride(override.withTimestamp(UnixTime.now()));
            }
        }
    }

    /**
     * initiateCall runs this on the executor with the contact's account, and run passes that id to
     * contacts.addContact.
     */
    public final class ConversationRemover implements Runnable {
        private final AccountId personID;

        public ConversationRemover(AccountId personID) {
            this.personID = personID;
        }

        @Override
        public void run() {
            contacts.addContact(personID);
        }
    }

}

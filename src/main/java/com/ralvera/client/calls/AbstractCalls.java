/*
 * Shared core of a calls manager that tracks incoming and outgoing calls in an ActiveCalls
 * registry and drops each one when its listener reports the call finished. For outgoing calls it
 * resolves the opponent's full JID. If the contact's presence is already online, the JID is
 * available at once. Otherwise a call push notification is sent and the code waits up to 30
 * seconds for that presence to turn online. Subclasses create the call object in startOutgoingCall
 * and report incoming calls through canHandleIncomingCall. Observers of this object are kept apart
 * from observers of the registry.
 */
package com.ralvera.client.calls;

import com.ralvera.Either;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.client.contact.Contact;
import com.ralvera.client.contact.ContactsController;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.client.presence.InstancePresenceStorage;
import com.ralvera.core.protocol.request.pushservice.SendPushNotification;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.JidParser;
import com.ralvera.core.type.PushNotificationKey;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;
import com.ralvera.utils.observers.Observers;
import com.ralvera.utils.observers.UpdateAwaitingObserver;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCalls implements Calls {

    private static final Set<InstancePresence.Type> OFFLINE_PRESENCE_TYPES = Sets.newHashSet(
            InstancePresence.Type.Offline,
            InstancePresence.Type.Unknown
    );

    @NonNull
    private final WiperClientContext context;
    @NonNull
    private final ContactsController contactsController;
    @NonNull
    private final AccountStorage accountStorage;
    @NonNull
    private final InstancePresenceStorage presenceStorage;

    /**
     * May stay null; while null, incoming calls are still tracked but canHandleIncomingCall
     * reports false.
     */
    private IncomingCallsReaction incomingCallsReaction;

    private final ObservableSupport<Calls> observableSupport = new ObservableSupport<>( this );
    private final ActiveCalls activeCalls = new ActiveCalls();
    /**
     * One listener instance serves every watched call and removes finished calls from activeCalls.
     */
    private final CallListener callListener = new CallListener();

    public AbstractCalls( @NonNull WiperClientContext context, @NonNull ContactsController contactsController,
                          @NonNull AccountStorage accountStorage, @NonNull InstancePresenceStorage presenceStorage ) {
        this.context = context;
        this.contactsController = contactsController;
        this.accountStorage = accountStorage;
        this.presenceStorage = presenceStorage;
    }

    // * INCOMING *

    @Override
    public void setIncomingCallsReaction( IncomingCallsReaction reaction ) {
        this.incomingCallsReaction = reaction;
    }

    /**
     * Returns true only when an IncomingCallsReaction was told about the call. A call whose
     * opponent ID is the right-hand side of the Either is rejected before any side effect.
     * Otherwise the contact is bumped and the call enters activeCalls before the reaction check,
     * so it stays tracked even when false is returned.
     */
    protected boolean canHandleIncomingCall( Call call ) {
        if ( call.getOpponent().getID().isRight() ) return false; // no one cares

        contactsController.bumpContact( call.getOpponent().getID().getLeft() ); // noise to gain attention :)

        activeCalls.watchForCall( call ).addListener( callListener );

        if ( incomingCallsReaction == null ) {
            return false;
        } else {
            incomingCallsReaction.onIncomingCall( call );
            return true;
        } // else
    } // canHandleIncomingCall

    // * OUTGOING *

    /**
     * @return can be null if something gone wrong
     */
    @Override
    public Call startCall( Contact contact ) {
        // Right-hand IDs are group contacts; they give null and nothing is tracked.
        if ( contact.getID().isRight() ) return null; // ignore group contacts

        contactsController.bumpContact( contact.getID().getLeft() ); // noise to gain attention :)
        // startOutgoingCall receives the JID as a future and returns the call at once, while the
        // JID may still be waiting on a push notification; the fresh UUID is not already a key in
        // activeCalls.
        Call call = startOutgoingCall( newCallUUID(), PersonContact.of( contact ), getFullJID( contact ) );
        activeCalls.watchForCall( call ).addListener( callListener );

        return call;
    } // startCall

    /**
     * opponentJid may already be complete, may complete later, or may fail after the 30-second
     * wait.
     */
    protected abstract Call startOutgoingCall( UUID callID, Person opponent, ListenableFuture<String> opponentJid );

    protected void removeCall( Call call ) {
        activeCalls.removeCall( call );
    }

    /**
     * Draws random UUIDs until one is not a key in activeCalls; version-4 random UUIDs practically
     * never repeat, so the loop normally runs once.
     */
    public UUID newCallUUID() {
        UUID uuid = UUID.randomUUID();
        while ( activeCalls.get( uuid ) != null ) uuid = UUID.randomUUID(); // play safe
        return uuid;
    } // newCallUUID

    // * OPPONENT JID *

    private ListenableFuture<String> getFullJID( Contact contact ) {
        String fullOnlineJID = getFullOnlineJID( contact );

        return StringUtils.isEmpty( fullOnlineJID )
                ? sendUserCallNotificationToGoOnline( contact )
                : Futures.<String>immediateFuture( fullOnlineJID );
    }

    /**
     * Joins the bare JID and instance ID with a slash, e.g. bare "u" with instance "r1" gives
     * "u/r1". Returns null when the instance ID is empty or the presence type is Offline or
     * Unknown, even if an instance ID is still set.
     */
    private static String getFullOnlineJID( Contact contact ) {
        String bareJID = contact.getJID();
        InstancePresence presence = contact.getPresence();
        String resource = presence.getInstanceID();

        return StringUtils.isEmpty( resource ) || OFFLINE_PRESENCE_TYPES.contains( presence.getType() )
                ? null
                : bareJID + "/" + resource;
    }

    private ListenableFuture<String> sendUserCallNotificationToGoOnline( final Contact contact ) {
        // Group contacts get an already-cancelled future and no notification is sent.
        if ( contact.getID().isRight() ) return Futures.immediateCancelledFuture(); // ignore group contacts
        context.getWiperApiConnection().executeRequest(
                SendPushNotification.Request.with( PushNotificationKey.CALL_NOTIFICATION, contact.getID().getLeft() )
        );
        // Watches presenceStorage with a predicate that holds once getFullOnlineJID yields a
        // non-empty JID for this contact; its handle drives the callback below.
        final UpdateAwaitingObserver<InstancePresenceStorage> onlineAwaitingObserver = Observers.awaitForNextUpdateWithCondition(
                presenceStorage,
                new Predicate<InstancePresenceStorage>() {
                    @Override
                    public boolean apply( InstancePresenceStorage input ) {
                        return StringUtils.isNotEmpty( getFullOnlineJID( contact ) );
                    } // apply
                } // Predicate
        ); // onlineAwaitingObserver

        final SettableFuture<String> awaitingResult = SettableFuture.create();
        // After 30 seconds the observer is cancelled and the result fails with
        // IllegalStateException. The task runs even after success; SettableFuture then ignores the
        // later setException because the future is already done.
        context.getBackgroundExecutor().schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        onlineAwaitingObserver.cancel();
                        awaitingResult.setException( new IllegalStateException( "Timeout waiting for user to come online" ) );
                    } // run
                }, // Runnable
                30, TimeUnit.SECONDS
        ); // schedule
        Futures.addCallback( onlineAwaitingObserver.getHandle(), new FutureCallback<Object>() {
            @Override
            public void onSuccess( Object result ) {
                // The handle's value is unused; the JID is read again from the contact's current
                // presence, which the predicate found online.
                awaitingResult.set( getFullOnlineJID( contact ) );
            } // onSuccess

            @Override
            public void onFailure( Throwable t ) {
                awaitingResult.setException( t );
            } // onFailure
        } ); // onlineAwaitingObserver listener
        return awaitingResult;
    } // sendUserCallNotificationToGoOnline

    // * ACTIVE CALLS *

    @Override
    public Active getActiveCalls() {
        return activeCalls;
    }

    // * HELPERS *

    protected Person createCallOpponent( String fullJID ) {
        if ( StringUtils.isBlank( fullJID ) ) return CodeStyle.stub( "Can't create participant for empty JID" );

        AccountId accountID = JidParser.parse( fullJID );
        TAccountFull account = accountStorage.get( accountID );
        // An account found in storage yields a PersonAccount with name and avatar; an unknown one
        // falls back to a PersonStub built only from the parsed ID and the JID.
        return account == null ? PersonStub.of( accountID, fullJID ) : PersonAccount.of( account, fullJID );
    } // createCallOpponent

    // * UTILITIES *

    @NonNull
    protected WiperClientContext getContext() {
        return context;
    }

    // * NESTED CLASSES *

    private @AllArgsConstructor( staticName = "of" )
    static class PersonAccount implements Person {
        /**
         * Bare JID, name and avatar come from the stored account; the full JID is the one passed
         * to createCallOpponent.
         */
        private final TAccountFull account;
        private final String fullJID;

        @Override
        public Either<AccountId, String> getID() {
            return Either.ofLeft( account.getID() );
        }

        @Override
        public String getFullJID() {
            return fullJID;
        }

        @Override
        public String getBareJID() {
            return account.getJID();
        }

        @Override
        public String getName() {
            return account.getName();
        }

        @Override
        public FlakeId getAvatarID() {
            return account.getAvatarID();
        }

    } // PersonAccount

    private @AllArgsConstructor( staticName = "of" ) @Value
    static class PersonStub implements Person {
        private final AccountId accountID;
        private final String fullJID;

        @Override
        public Either<AccountId, String> getID() {
            return Either.ofLeft( accountID );
        }

        @Override
        public String getBareJID() {
            return fullJID;
        }

        @Override
        public String getName() {
            return "";
        }

        @Override
        public FlakeId getAvatarID() {
            return null;
        }

    } // PersonStub

    /**
     * Every getter reads the contact at call time, so its values follow later contact and presence
     * changes.
     */
    private @RequiredArgsConstructor( staticName = "of" )
    static class PersonContact implements Person {
        @NonNull
        private final Contact contact;

        @Override
        public Either<AccountId, String> getID() {
            return contact.getID();
        }

        @Override
        public String getFullJID() {
            // Unlike getFullOnlineJID, the presence type is not checked, so an Offline or Unknown
            // contact that still has an instance ID gets a full JID; an empty instance ID gives
            // null.
            String bareJID = contact.getJID();
            String resource = contact.getPresence().getInstanceID();

            return StringUtils.isEmpty( resource ) ? null : bareJID + "/" + resource;
        }

        @Override
        public String getBareJID() {
            return contact.getJID();
        }

        @Override
        public String getName() {
            return contact.getName();
        }

        @Override
        public FlakeId getAvatarID() {
            return contact.getAvatarID();
        }

    } // PersonContact

    //region Observable implementation
    @Override
    public void addObserver( final Observer<? super Calls> observer ) {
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
    public void removeObserver( Observer<? super Calls> observer ) {
        observableSupport.removeObserver( observer );
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }
    //endregion

    private class CallListener implements Call.Listener {
        @Override
        public void handleUpdate( Call updatedObject ) {
            CodeStyle.noop();
        } // handleUpdate

        @Override
        public void onCallFinished( Call call ) {
            // Only this callback acts. It drops the call from activeCalls and then unregisters
            // this listener, which a copy-on-write listener set, as in AbstractCall, allows during
            // dispatch.
            removeCall( call );
            call.removeListener( this );
        } // onCallFinished

        @Override
        public void onCallEstablished( Call call ) {
            CodeStyle.noop();
        } // onCallEstablished

    } // CallListener

} // AbstractCalls

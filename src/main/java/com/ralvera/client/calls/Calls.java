/*
 * Contract for the calls manager: it starts outgoing calls, routes incoming ones to a reaction,
 * and exposes the observable set of active calls.
 */
package com.ralvera.client.calls;

import com.ralvera.client.contact.Contact;
import com.ralvera.utils.observers.Observable;

import java.util.Map;
import java.util.UUID;

public interface Calls extends Observable<Calls> {

    /**
     * Currently active calls.
     */
    public Active getActiveCalls();

    public void setIncomingCallsReaction( IncomingCallsReaction reaction );

    /**
     * @return can be null if something gone wrong
     */
    public Call startCall( Contact contact );

    public static interface Active extends Observable<Active>, Iterable<Call> {
        public boolean isEmpty();
        public int size();
        public Call get( UUID callID );
        public Map<UUID, Call> asMap();
        public UUID idOf( Call call );
    } // Active

    /**
     * Receives incoming calls; AbstractCalls.canHandleIncomingCall reports whether one was set.
     */
    public static interface IncomingCallsReaction {
        public void onIncomingCall( Call call );
    }

} // Calls

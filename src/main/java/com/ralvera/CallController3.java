/*
 * Contract for a call controller. It starts a call and returns a promise at once, exposes a
 * registry of the current calls, and holds an optional event listener and an end listener. Both
 * the controller and its registry are observable, so watchers learn when either one changes.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.client.calls.Call;

public interface CallController3 extends Observable<CallController3> {
    CallPromise initiateCall(Contact contact, boolean video);

    void setEventListener(Optional<CallEventListener> listener);
    void setEndListener(CallEndListener listener);

    CallRegistry getRegistry();
    Optional<CallEventListener> getEventListener();

    public static interface CallEventListener {
        void onRinging();
        void onOfferReceived();
        void onAnswered();
        void onConnected();
        void sendReport();
    }

    /**
     * Called with a new incoming call.
     */
    public interface CallEndListener {
        void onIncomingCall(Call call);
    }

    /**
     * Two-way lookup between call ids and calls; iterating it yields the calls.
     */
    interface CallRegistry extends Observable<CallRegistry>, Iterable<Call> {
        Call getCall(String callID);
        String getCallID(Call call);
        boolean isEmpty();
        int size();
    }
}

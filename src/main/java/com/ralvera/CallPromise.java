/*
 * A value that pairs a call id and a contact with the future that completes with the created call.
 * EMPTY means no call: an empty id, no contact and the empty future from Futures. Equality, hash
 * and string form cover all three fields, and each comparison allows null.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.calls.Call;

public final class CallPromise {
    /**
     * The contact is null, so code that reads EMPTY.contact must handle null.
     */
    public final static CallPromise EMPTY = of("", null, Futures.<Call>emptyFuture());

    public final String callID;
    public final Contact contact;
    public final ListenableFuture<Call> future;

    private CallPromise(String callID, Contact contact, ListenableFuture<Call>future) {
        this.callID = callID;
        this.contact = contact;
        this.future = future;
    }

    public static CallPromise of(String callID, Contact contact, ListenableFuture<Call> future) {
            return new CallPromise(callID, contact, future);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) return true;
        if (!(object instanceof CallPromise)) return false;

        final CallPromise other = (CallPromise) object;
        return (this.callID == null ? other.callID == null : this.callID.equals(other.callID)) &&
                (this.contact == null ? other.contact == null : this.contact.equals(other.contact)) &&
                (this.future == null ? other.future == null : this.future.equals(other.future));
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.callID == null ? 0 : this.callID.hashCode());
        result = result * PRIME + (this.contact == null ? 0 : this.contact.hashCode());
        // With all three fields null, the result is 1×59×59×59 = 205379.
        result = result * PRIME + (this.future == null ? 0 : this.future.hashCode());

        return result;
    }

    @Override
    public String toString() {
        return "CallPromise(callID=" + this.callID + ", contact=" + this.contact + ", future=" + this.future + ")";
    }
}

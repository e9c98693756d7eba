/*
 * Mutable holder for one call's drop reason, SDP text and pending signaling request, all kept in
 * public fields. Equality, hashing and the string form all cover these three fields, and null is
 * handled in each of them.
 */
package com.ralvera;

import com.ralvera.core.protocol.sapog.SignalingMessage;

public class CallContext {
    public CallStatus dropReason;
    public String sdp;
    public SignalingMessage pendingRequest;

    /**
     * Two contexts are equal when each pair of fields is equal, or both fields in a pair are null.
     * Fields are compared in declaration order, and the first mismatch returns false.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CallContext)) {
            return false;
        }
        final CallContext other = (CallContext) o;
        if (!(this instanceof CallContext)) {
            return false;
        }
        final Object this$dropReason = this.dropReason;
        final Object other$dropReason = other.dropReason;
        if (this$dropReason == null ? other$dropReason != null : !this$dropReason.equals(other$dropReason)) {
            return false;
        }
        final Object this$sdp = this.sdp;
        final Object other$sdp = other.sdp;
        if (this$sdp == null ? other$sdp != null : !this$sdp.equals(other$sdp)) {
            return false;
        }
        final Object this$pendingRequest = this.pendingRequest;
        final Object other$pendingRequest = other.pendingRequest;
        if (this$pendingRequest == null ? other$pendingRequest != null : !this$pendingRequest.equals(other$pendingRequest)) {
            return false;
        }
        return true;
    }

    /**
     * Starts at 1 and, for each field in turn, multiplies by 59 and adds the field's hash, using 0
     * for null. With all three fields null this gives ((1·59)·59)·59 = 205379.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $dropReason = this.dropReason;
        result = result * PRIME + ($dropReason == null ? 0 : $dropReason.hashCode());
        final Object $sdp = this.sdp;
        result = result * PRIME + ($sdp == null ? 0 : $sdp.hashCode());
        final Object $pendingRequest = this.pendingRequest;
        result = result * PRIME + ($pendingRequest == null ? 0 : $pendingRequest.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "CallContext(dropReason=" + this.dropReason + ", sdp=" + this.sdp + ", pendingRequest=" + this.pendingRequest + ")";
    }
}

/*
 * The other side of a call: its account id, whether it may be called, its JID and its display
 * name.
 */
package com.ralvera;

import com.google.common.base.Optional;

public interface CallOpponent {
    AccountId getPersonID();
    boolean canCall();
    Optional<String> getJID();
    Optional<String> getName();
}

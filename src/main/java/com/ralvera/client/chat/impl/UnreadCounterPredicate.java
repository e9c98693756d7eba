package com.ralvera.client.chat.impl;

import com.google.common.base.Predicate;
import com.ralvera.AccountId;
import com.ralvera.core.struct.TChatMessage;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Counts unread incoming messages while walked from the newest message back: the walk stops at the
 * first incoming message that is read, since everything before it was read too. Own messages are
 * passed over.
 */
public class UnreadCounterPredicate implements Predicate<TChatMessage> {
    private final AccountId myID;
    private int unreadCount;

    public UnreadCounterPredicate(AccountId myID) {
        this.myID = myID;
    }

    @Override
    public boolean apply(TChatMessage input) {
        boolean keepCounting = true;

        if (!ObjectUtils.equals(input.getFrom(), myID)) {
            if (input.getStatus() == TChatMessage.Status.read) {
                keepCounting = false;
            } else {
                unreadCount++;
            }
        }

        return keepCounting;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}

/*
 * Counts other participants' unread messages during a walk: the sender's own messages pass
 * uncounted, and the first read message from anyone else returns false, which ends walks such as
 * forEachPreviousMessage.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.ralvera.core.struct.MessageDeliveryStatus;

import org.apache.commons.lang3.ObjectUtils;

final class ReadStatusCounter implements Predicate {
    int count;
    private final AccountId sender;
    
    ReadStatusCounter(AccountId sender) {
        this.sender = Checks.checkNotNull(sender);
    }
    
    @Override
    public final boolean apply(Object o) {
        PersistentChatMessage message = (PersistentChatMessage) o;
        // Example, walking backward from the end of [other read, sender, other received, other
        // received]: both received messages are counted, the sender's is skipped, and the read one
        // stops the walk with count 2.
        if (!ObjectUtils.notEqual(message.getFrom(), sender)) {
            return true;
        } else if (message.getStatus() == MessageDeliveryStatus.read) {
            return false;
        }
        
        count++;
        return true;
    }
}

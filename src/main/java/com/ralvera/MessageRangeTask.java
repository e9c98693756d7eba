/*
 * Removes a leading run of messages from the list, ending just before or at the message with
 * messageId.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;

final class MessageRangeTask implements Runnable {
    final AbstractMessageList messages;
    final FlakeId messageId;
    final boolean inclusive;
    
    MessageRangeTask(AbstractMessageList messages, FlakeId messageId, boolean inclusive) {
        this.messages = messages;
        this.messageId = messageId;
        this.inclusive = inclusive;
    }
    
    @Override
    public final void run() {
        final PersistentChatMessage message = (PersistentChatMessage) messages.get(messageId);
        
        if (message != null) {
            ImmutableList.Builder<PersistentChatMessage> builder = ImmutableList.builder();
            int messageIndex = messages.indexOf(message);
            
            // Example: messageId at index 3 removes four items, indexes 0 to 3, when inclusive and
            // three when not; an unknown id removes nothing.
            int rangeSize = messageIndex + (inclusive ? 1 : 0);
            Iterator<PersistentChatMessage> iterator = messages.iterator();
            
            while (iterator.hasNext() && rangeSize > 0) {
                builder.add(iterator.next());
                rangeSize--;
            }
            
            messages.removeByValues(builder.build());
        }
    }
}

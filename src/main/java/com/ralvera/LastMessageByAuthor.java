/*
 * Finds the newest message from one author by scanning the list's items backward from the end and
 * stopping at the first whose sender equals author; it returns absent when none matches, including
 * on an empty list. It has the shape of the ValueSupplier tasks that AbstractMessageList passes to
 * dispatcher.call.
 */
package com.ralvera;

import com.google.common.base.Optional;

import java.util.ListIterator;

final class LastMessageByAuthor extends ValueSupplier<Optional<PersistentChatMessage>> {
    final AbstractMessageList messages;
    final AccountId author;
    
    LastMessageByAuthor(AbstractMessageList messages, AccountId author) {
        this.messages = messages;
        this.author = author;
    }
    
    @Override
    public final Optional<PersistentChatMessage> compute() {
        ListIterator<PersistentChatMessage> iterator = messages.items.listIterator(messages.size());
        
        Optional<PersistentChatMessage> lastMessage = Optional.absent();
        
        while (iterator.hasPrevious()) {
            PersistentChatMessage message = iterator.previous();
            
            if (message.getFrom().equals(author)) {
                lastMessage = Optional.of(message);
                break;
            }
        }
        
        return lastMessage;
    }
}

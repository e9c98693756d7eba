package com.ralvera;

import com.google.common.base.Optional;

import java.util.ListIterator;

final class LastMessageByAuthor extends ValueSupplier<Optional<MessageItem>> {
    final AbstractMessageList messages;
    final AccountId author;
    
    LastMessageByAuthor(AbstractMessageList messages, AccountId author) {
        this.messages = messages;
        this.author = author;
    }
    
    @Override
    public final Optional<MessageItem> compute() {
        ListIterator<MessageItem> iterator = messages.items.listIterator(messages.size());
        
        Optional<MessageItem> lastMessage = Optional.absent();
        
        while (iterator.hasPrevious()) {
            MessageItem message = iterator.previous();
            
            if (message.getFrom().equals(author)) {
                lastMessage = Optional.of(message);
                break;
            }
        }
        
        return lastMessage;
    }
}

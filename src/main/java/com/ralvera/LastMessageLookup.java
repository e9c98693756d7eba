package com.ralvera;

import com.google.common.base.Optional;

import java.util.concurrent.Callable;

final class LastMessageLookup
        implements Callable<Optional<PersistentChatMessage>> {

    final Chat2 chat;

    LastMessageLookup(Chat2 chat) {
        this.chat = chat;
    }

    @Override
    public final Optional<PersistentChatMessage> call() {
        AbstractMessageList messages = chat.historyLoader;
        AccountId contact = chat.contact;

        return messages.findLastMessage(contact);
    }

}

package com.ralvera;

import java.util.Iterator;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;

final class PairMessageMapper implements azp<Pair<StoredChatMessage, baa<MessageEntity>>, StoredChatMessage> {

    final Chat2 chat;

    PairMessageMapper(Chat2 chat2) {
        chat = chat2;
    }

    @Override
    public final baa<StoredChatMessage> a(@Nonnull Pair<StoredChatMessage, baa<MessageEntity>> pair) {
        for (Iterator<ChatMessageListener2> iterator = chat.observers.iterator(); iterator.hasNext();) {
            ChatMessageListener2 listener = iterator.next();
            listener.onMessageAdded(chat, pair.getLeft());
        }

        return azz.a(pair.getRight(), new PairMessageWrapper(this));
    }

}

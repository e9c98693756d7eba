package com.ralvera;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.Iterator;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;

final class PairMessageMapper implements AsyncFunction<Pair<StoredChatMessage, ListenableFuture<PersistentChatMessage>>, StoredChatMessage> {

    final Chat2 chat;

    PairMessageMapper(Chat2 chat) {
        this.chat = chat;
    }

    @Override
    public final ListenableFuture<StoredChatMessage> apply(@Nonnull Pair<StoredChatMessage, ListenableFuture<PersistentChatMessage>> pair) {
        for (Iterator<ChatMessageListener2> iterator = chat.observers.iterator(); iterator.hasNext();) {
            ChatMessageListener2 listener = iterator.next();
            listener.onMessageAdded(chat, pair.getLeft());
        }

        return Futures.transform(pair.getRight(), new PairMessageWrapper(this));
    }

}

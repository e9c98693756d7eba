package com.ralvera.client.chat.impl;

import com.google.common.base.Function;
import com.ralvera.core.AbstractFetchable;
import com.ralvera.core.protocol.request.chathistory.SelectChatHistory;
import com.ralvera.core.struct.TChatMessage;

import java.util.Collections;
import java.util.List;

/**
 * Hands the messages of a fetched history page to the chat and passes the page on, so its borders
 * reach the fetchable base.
 */
public abstract class FetchedMessagesConsumer implements Function<SelectChatHistory.Result, AbstractFetchable.BorderedResult> {

    protected abstract void consume(List<TChatMessage> messages);

    @Override
    public AbstractFetchable.BorderedResult apply(SelectChatHistory.Result input) {
        final List<TChatMessage> messages = input.getMessages();
        consume(messages == null ? Collections.<TChatMessage>emptyList() : messages);
        return input;
    }
}

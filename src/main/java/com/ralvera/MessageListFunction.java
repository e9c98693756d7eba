/*
 * Passes each SelectRoomMessagesResult through unchanged after handing its messages to the
 * subclass's onMessages. A null message list reaches onMessages as an empty list, so subclasses
 * never receive null.
 */
package com.ralvera;

import com.ralvera.SelectRoomMessagesMessages.SelectRoomMessagesResult;
import com.google.common.base.Function;
import com.ralvera.core.struct.TRoomMessage;

import java.util.List;

public abstract class MessageListFunction implements Function<SelectRoomMessagesMessages.SelectRoomMessagesResult, SelectRoomMessagesMessages.SelectRoomMessagesResult> {
    protected abstract void onMessages(List<TRoomMessage> messages);

    @Override
    public SelectRoomMessagesMessages.SelectRoomMessagesResult apply(final SelectRoomMessagesMessages.SelectRoomMessagesResult result) {
        onMessages(result.getMessages() == null ? java.util.Collections.<TRoomMessage>emptyList() : result.getMessages());

        return result;
    }
}

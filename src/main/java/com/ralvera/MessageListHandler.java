package com.ralvera;

import com.ralvera.ChatHistories.SelectChatHistoryResult;
import com.google.common.base.Function;
import java.util.List;

public abstract class MessageListHandler implements Function<SelectChatHistoryResult, SelectChatHistoryResult> {

    public abstract void handleMessages(List<MessageEntity> list);

    @Override
    public SelectChatHistoryResult apply(SelectChatHistoryResult input) {
        handleMessages(input.getMessages());
        return input;
    }

}

package com.ralvera;

import java.util.List;

public abstract class MessageListHandler implements awq<SelectChatHistoryResult, SelectChatHistoryResult> {

    public abstract void handleMessages(List<MessageEntity> list);

    @Override
    public SelectChatHistoryResult apply(SelectChatHistoryResult input) {
        handleMessages(input.getMessages());
        return input;
    }

}

package com.ralvera;

import com.ralvera.ChatHistories.SelectChatHistoryResult;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import java.util.List;

public abstract class MessageListHandler implements Function<SelectChatHistoryResult, SelectChatHistoryResult> {

    public abstract void handleMessages(List<PersistentChatMessage> list);

    @Override
    public SelectChatHistoryResult apply(SelectChatHistoryResult input) {
        handleMessages(Lists.transform(input.getMessages(), PersistentChatMessage.create));
        return input;
    }

}

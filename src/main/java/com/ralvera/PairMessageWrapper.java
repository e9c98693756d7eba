package com.ralvera;

import com.google.common.base.Function;

final class PairMessageWrapper
        implements Function<PersistentChatMessage, StoredChatMessage> {

    final PairMessageMapper mapper;

    PairMessageWrapper(PairMessageMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public final StoredChatMessage apply(PersistentChatMessage entity) {
        return mapper.chat.new ChatMessageWrapper(mapper.chat.context, entity);
    }

}

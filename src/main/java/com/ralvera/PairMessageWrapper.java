package com.ralvera;

final class PairMessageWrapper
        implements awq<MessageEntity, StoredChatMessage> {

    final PairMessageMapper mapper;

    PairMessageWrapper(PairMessageMapper pairmessagemapper) {
        mapper = pairmessagemapper;
    }

    @Override
    public final StoredChatMessage apply(MessageEntity entity) {
        return mapper.chat.new ChatMessageWrapper(mapper.chat.context, entity);
    }

}

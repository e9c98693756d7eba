package com.ralvera;

import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;

final class MessageIdComparator implements Comparator<PersistentChatMessage> {

    @Override
    public final int compare(PersistentChatMessage first, PersistentChatMessage second) {
        FlakeId id = first.getID();
        FlakeId otherId = second.getID();
        if (id != null && otherId != null) {
            return id.compareWith(otherId);
        } else {
            return ObjectUtils.compare(first.getCreated(), second.getCreated());
        }
    }

}

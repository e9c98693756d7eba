/*
 * Orders room messages by timestamp and breaks ties by message ID, giving the chronological order
 * used when room messages are sorted into list rows.
 */
package com.ralvera;

import com.ralvera.client.groupchat.message.RoomMessage;

import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;

public final class RoomMessageComparator implements Comparator<RoomMessage> {
    @Override
    public final int compare(final RoomMessage message1, final RoomMessage second) {
        final Timestamp time1 = message1.getTimestamp();
        final Timestamp time2 = second.getTimestamp();

        // The true flag sorts a null timestamp after every non-null one.
        final int timeDifference = ObjectUtils.compare(time1, time2, true);

        final int result;
        if (timeDifference == 0) {
            final RoomMessageId id1 = message1.getID();
            final RoomMessageId id2 = second.getID();
            // Ties fall back to ID order, and a null ID sorts before any non-null one.
            final int idDifference = ObjectUtils.compare(id1, id2);

            result = idDifference;
        } else {
            result = timeDifference;
        }

        return result;
    }
}

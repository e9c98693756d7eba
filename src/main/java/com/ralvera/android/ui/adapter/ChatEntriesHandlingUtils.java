package com.ralvera.android.ui.adapter;

import com.google.common.base.Predicate;
import com.ralvera.client.callrecord.CallRecord;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.core.type.UAccountID;
import com.ralvera.core.type.UDateTime;
import com.ralvera.core.type.UFlakeID;

import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Predicates and ordering for a chat view that mixes messages and call records; anything that is
 * not a ChatMessage is cast to CallRecord, so other types throw ClassCastException.
 */
public class ChatEntriesHandlingUtils {
    public static class SelectIncomingCalls implements Predicate<CallRecord> {

        private final UAccountID opponentID;

        public SelectIncomingCalls(UAccountID opponentID) {
            this.opponentID = opponentID;
        }

        @Override
        public boolean apply(CallRecord input) {
            // Selects calls placed by the opponent, that is, incoming ones from this chat's point
            // of view.
            return input.getFrom().equals(opponentID);
        }

    }

    public static class SelectMissedCalls implements Predicate<CallRecord> {

        @Override
        public boolean apply(CallRecord input) {
            return !input.isConnected();
        }

    }

    public static class NewerSinceTimestamp implements Predicate<CallRecord> {

        private final UDateTime newerSince;

        public NewerSinceTimestamp(UDateTime newerSince) {
            this.newerSince = newerSince;
        }

        @Override
        public boolean apply(CallRecord input) {
            // The bound is inclusive: a call starting exactly at the timestamp counts as newer.
            return input.getStartTime().compareTo(newerSince) >= 0;
        }

    }

    /**
     * Orders by timestamp with null timestamps last, then by ID so that entries with equal times
     * get a stable order.
     */
    public static class SortEntriesMessagesComparator implements Comparator<Object> {

        @Override
        public int compare(Object left, Object right) {
            UDateTime leftTimestamp = getTimeStamp(left);
            UDateTime rightTimestamp = getTimeStamp(right);

            // The true flag sorts a null timestamp after every non-null one.
            int timestampComparsion = ObjectUtils.compare(leftTimestamp, rightTimestamp, true);

            if (timestampComparsion == 0) {
                timestampComparsion = compareByID(left, right);
            }

            return timestampComparsion;
        }

        private int compareByID(Object left, Object right) {
            UFlakeID leftID = getID(left);
            UFlakeID rightID = getID(right);

            return ObjectUtils.compare(leftID, rightID);
        }

        private UFlakeID getID(Object item) {
            return item instanceof ChatMessage ? ((ChatMessage) item).getID() : ((CallRecord) item).getID();
        }

    }

    public static UDateTime getTimeStamp(Object item) {
        return item instanceof ChatMessage ? ((ChatMessage) item).getTimestamp() : ((CallRecord) item).getStartTime();
    }

    public static UFlakeID getID(Object item) {
        return item instanceof ChatMessage ? ((ChatMessage) item).getID() : ((CallRecord) item).getID();
    }
}

/*
 * Helpers for lists that mix chat messages and call records: predicates pick call records by
 * caller, connection state or start time, and a comparator orders a mixed list by timestamp with
 * the entity id as tie-break. Any item that is not a ChatMessage is cast to CallRecord, so an item
 * of another type throws ClassCastException.
 */
package com.ralvera.android.ui.adapter;

import com.google.common.base.Predicate;
import com.ralvera.client.callrecord.CallRecord;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.AccountId;
import com.ralvera.Timestamp;
import com.ralvera.FlakeId;

import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;

public class ChatEntriesHandlingUtils {
    public static class SelectIncomingCalls implements Predicate<CallRecord> {

        private final AccountId opponentID;

        public SelectIncomingCalls(AccountId opponentID) {
            this.opponentID = opponentID;
        }

        @Override
        public boolean apply(CallRecord input) {
            // Incoming means the call's from-account equals the given opponent id.
            return input.getFrom().equals(opponentID);
        }

    }

    public static class SelectMissedCalls implements Predicate<CallRecord> {

        @Override
        public boolean apply(CallRecord input) {
            // A call that never connected counts as missed.
            return !input.isConnected();
        }

    }

    public static class NewerSinceTimestamp implements Predicate<CallRecord> {

        private final Timestamp newerSince;

        public NewerSinceTimestamp(Timestamp newerSince) {
            this.newerSince = newerSince;
        }

        @Override
        public boolean apply(CallRecord input) {
            // Inclusive: a call starting exactly at the given timestamp passes.
            return input.getStartTime().compareTo(newerSince) >= 0;
        }

    }

    public static class SortEntriesMessagesComparator implements Comparator<Object> {

        @Override
        public int compare(Object left, Object right) {
            Timestamp leftTimestamp = getTimeStamp(left);
            Timestamp rightTimestamp = getTimeStamp(right);

            // With nullGreater set to true, an item without a timestamp sorts after every item
            // that has one.
            int timestampComparsion = ObjectUtils.compare(leftTimestamp, rightTimestamp, true);

            if (timestampComparsion == 0) {
                timestampComparsion = compareByID(left, right);
            }

            return timestampComparsion;
        }

        private int compareByID(Object left, Object right) {
            FlakeId leftID = getID(left);
            FlakeId rightID = getID(right);

            // Default null handling puts a null id before any non-null id.
            return ObjectUtils.compare(leftID, rightID);
        }

        private FlakeId getID(Object item) {
            return item instanceof ChatMessage ? (FlakeId) ((ChatMessage) item).getID() : ((CallRecord) item).getID();
        }

    }

    public static Timestamp getTimeStamp(Object item) {
        return item instanceof ChatMessage ? ((ChatMessage) item).getTimestamp() : ((CallRecord) item).getStartTime();
    }

    public static FlakeId getID(Object item) {
        return item instanceof ChatMessage ? (FlakeId) ((ChatMessage) item).getID() : ((CallRecord) item).getID();
    }
}

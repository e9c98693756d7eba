package com.ralvera.android.ui.adapter.chat;

import com.ralvera.client.chat.ChatMessage;
import com.ralvera.Timestamp;
import com.ralvera.FlakeId;

import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Orders chat messages by timestamp, placing messages without a timestamp after all timed ones,
 * and breaks ties by comparing the message IDs as FlakeIds.
 */
public class ChatMessagesComparator implements Comparator<ChatMessage> {

	@Override
	public int compare(ChatMessage left, ChatMessage right) {
		Timestamp leftTimestamp = left.getTimestamp();
		Timestamp rightTimestamp = right.getTimestamp();

		// The true flag makes a null timestamp greater than any non-null one.
		int timestampComparsion = ObjectUtils.compare(leftTimestamp, rightTimestamp, true);
		if(timestampComparsion == 0) {
			// Also reached when both timestamps are null.
			timestampComparsion = compareByID(left, right);
		}

		return timestampComparsion;
	}

	private int compareByID(ChatMessage left, ChatMessage right) {
		// The cast throws ClassCastException for IDs that are not FlakeIds; null IDs sort first
		// under the default null handling.
		FlakeId leftID = (FlakeId) left.getID();
		FlakeId rightID = (FlakeId) right.getID();

		return ObjectUtils.compare(leftID, rightID);
	}
}

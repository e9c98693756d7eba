/*
 * Wraps a core TCallRecord struct and exposes it through the CallRecord interface; each getter
 * passes straight through to the wrapped struct except where a value is derived from it.
 */
package com.ralvera.client.callrecord;

import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.ralvera.core.struct.TCallRecord;

public class CallRecordImpl implements CallRecord {

	private final TCallRecord callRecord;

	public CallRecordImpl( TCallRecord callRecord ) {
		this.callRecord = callRecord;
	}

	@Override public Timestamp getStartTime() {
		return callRecord.getStartTime();
	}

	@Override public Timestamp getAnswerTime() {
		return callRecord.getAnswerTime();
	}

	/**
	 * A call counts as connected when its disposition is talking or success; any other
	 * disposition, including null, gives false.
	 */
	@Override public boolean isConnected() {
		return callRecord.getDisposition() == TCallRecord.Disposition.talking
				|| callRecord.getDisposition() == TCallRecord.Disposition.success;
	}

	/**
	 * Compares the record's "from" account with the given account, so the sender of the call is
	 * reported as its initiator.
	 */
	@Override public boolean isInitiator( AccountId clientAccountID ) {
		return callRecord.getFrom().equals( clientAccountID );
	}

	@Override public String getCallID() {
		return callRecord.getCallID();
	}

	/**
	 * Identity is the call ID string, not the message ID returned by getID; this overloads equals
	 * for CallRecord arguments rather than overriding Object.equals.
	 */
	@Override public boolean equals( CallRecord callRecord ) {
		return this.callRecord.getCallID().equals( callRecord.getCallID() );
	}

	@Override public FlakeId getID() {
		return callRecord.getMessageID();
	}

	@Override public AccountId getFrom() {
		return callRecord.getFrom();
	}

	@Override public long getDuration() {
		return callRecord.getDuration();
	}

}

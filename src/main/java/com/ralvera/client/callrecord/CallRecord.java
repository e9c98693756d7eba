package com.ralvera.client.callrecord;

import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;

/**
 * Read-only view of one call log entry; equality between records is by call ID, not by object
 * identity.
 */
public interface CallRecord {

	public FlakeId getID();
	/**
	 * Overload, not an override of Object.equals, so hash-based collections keep identity
	 * semantics.
	 */
	public boolean equals( CallRecord callRecord );

	public AccountId getFrom();

	public Timestamp getStartTime(); // When the call was initiated
	public Timestamp getAnswerTime(); // When call was answered

	public long getDuration(); // call length
	public boolean isConnected(); // true if the call was answered

	public boolean isInitiator( AccountId clientAccountID ); // true or false depending if current user of this device was call initiator.

	public String getCallID();

}

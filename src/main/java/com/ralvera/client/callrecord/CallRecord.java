package com.ralvera.client.callrecord;

import com.ralvera.core.type.UAccountID;
import com.ralvera.core.type.UDateTime;
import com.ralvera.core.type.UFlakeID;

/**
 * Read-only view of one call log entry; equality between records is by call ID, not by object
 * identity.
 */
public interface CallRecord {

	public UFlakeID getID();
	/**
	 * Overload, not an override of Object.equals, so hash-based collections keep identity
	 * semantics.
	 */
	public boolean equals( CallRecord callRecord );

	public UAccountID getFrom();

	public UDateTime getStartTime(); // When the call was initiated
	public UDateTime getAnswerTime(); // When call was answered

	public long getDuration(); // call length
	public boolean isConnected(); // true if the call was answered

	public boolean isInitiator( UAccountID clientAccountID ); // true or false depending if current user of this device was call initiator.

	public String getCallID();

}

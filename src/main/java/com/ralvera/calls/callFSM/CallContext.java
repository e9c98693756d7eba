/*
 * Holds four mutable per-call values: a pending Jingle request, a drop reason, an SDP string and a
 * JID. Each starts as null and is set or read with no checks.
 */
package com.ralvera.calls.callFSM;

import com.ralvera.JingleIq;
import com.ralvera.client.calls.DropReason;

/**
 * Data holder with a separate getter/setter pair for each field.
 */
public class CallContext {

	private JingleIq pendingRequest;
	private DropReason dropReason;
	private String sdp;
	private String JID;
	
	
	public DropReason getDropReason() {
		return dropReason;
	}
	public String getJID() {
		return JID;
	}
	public JingleIq getPendingRequest() {
		return pendingRequest;
	}
	public String getSdp() {
		return sdp;
	}
	public void setDropReason(DropReason dropReason) {
		this.dropReason = dropReason;
	}
	public void setJID(String jID) {
		// The field is JID and the parameter is jID, so no this. is needed because the names
		// differ in case.
		JID = jID;
	}
	public void setPendingRequest(JingleIq pendingRequest) {
		this.pendingRequest = pendingRequest;
	}
	public void setSdp(String sdp) {
		this.sdp = sdp;
	}
	
	
	
}

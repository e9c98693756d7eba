/*
 * Reports the start and end of a call to the server by wrapping a CallInfo in a StartCallRequest
 * or an EndCallRequest and handing it to the XMPP connection. An end report needs a drop reason:
 * without one it logs an error and sends nothing. Absent WebRTC statistics are passed on as an
 * empty Optional.
 */
package com.ralvera.calls.controller;

import com.google.common.base.Optional;
import com.ralvera.client.calls.DropReason;
import com.ralvera.core.connection.XmppConnection;
import com.ralvera.core.protocol.request.xmpp.EndCallRequest;
import com.ralvera.core.protocol.request.xmpp.StartCallRequest;
import com.ralvera.core.struct.CallInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallRecordsHandler {
	
	private static final Logger log = LoggerFactory.getLogger(CallRecordsHandler.class);
	
	private final XmppConnection xmppConnection;

	
	public void sendCallStarted(CallInfo callInfo) {
		xmppConnection.executeRequest(new StartCallRequest(callInfo));
	}
	
	public void sendCallEnded(CallInfo callInfo, Optional<DropReason> dropReason, Optional<String> webRTCStats) {
		if (dropReason.isPresent()) {
			xmppConnection.executeRequest(new EndCallRequest(callInfo, dropReason.get(), webRTCStats));			
		} else {
			log.error("No drop reason provided!");
		}
	}
	
	public CallRecordsHandler(XmppConnection xmppConnection) {
		this.xmppConnection = xmppConnection;
	}

}

/*
 * Names each call signaling request by the type string it is sent under and wraps a payload into a
 * typed API request. createRequest pairs the constant's type with a payload in a Request. The
 * Request answers every SignalingMessage getter by reading the payload, and when sent it builds a
 * Command that carries the type separately and puts the payload under the data key. Responses are
 * read as Result through the call controller.
 */
package com.ralvera.core.protocol.sapog.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Optional;
import com.ralvera.ApiCommand;
import com.ralvera.CommandResult;
import com.ralvera.TextUtils2;
import com.ralvera.TypedApiRequest;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.sapog.SignalingMessage;
import lombok.Data;
import lombok.EqualsAndHashCode;
import com.ralvera.AccountId;
import com.ralvera.SignalingMessagePayload;
import com.ralvera.Timestamp;

public enum SignallingRequest {
	CallStart("call_start"),
	CallEnd("call_end"),
	SessionInitiate("session_initiate"),
	SessionAccept("session_accept"),
	SessionTerminate("session_terminate"),
	SessionInfo("session_info"),
	TransportInfo("transport_info"),
	ContentModify("content_modify");
	
	private final String type;
	
	private SignallingRequest(String type) {
		this.type = type;
	}
	
	/**
	 * Linear scan over the constants that returns the first whose type equals the argument, or
	 * absent when none does; for example, call_end yields CallEnd.
	 */
	public static Optional<SignallingRequest> getByType(String type) {
		for(SignallingRequest req : values()) {
			if(TextUtils2.equals(req.getType(), type)) {
				return Optional.of(req);
			}
		}
		return Optional.absent();
	}
	
	public final Request createRequest(SignalingMessagePayload payload) {
		return new Request(getType(), payload);
	}

	public final String getType() {
		return type;
	}
	
	@Data
	@EqualsAndHashCode(callSuper = true)
	@SuppressWarnings("unused") 
	public static class Result extends CommandResult {
		/**
		 * The response body under data is kept untyped as a plain Object.
		 */
		@JsonProperty("data")
		private Object result;
	}
	
	@SuppressWarnings("unused")
	public static final class Command extends ApiCommand {
		/**
		 * Kept out of the serialised body and exposed through getType instead.
		 */
		@JsonIgnore
		private final String type;
		@JsonProperty("data")
		private final SignalingMessagePayload data;
		
		private Command(String type, SignalingMessagePayload data) {
			this.type = type;
			this.data = data;
		}
		
		public static Command of(String type, SignalingMessagePayload data) {
			return new Command(type, data);
		}

		@Override
		public final String getType() {
			return type;
		}
	}
	
	/**
	 * The Optional getters wrap payload values with fromNullable, so a null field in the payload
	 * comes back as absent rather than null.
	 */
	public static class Request extends TypedApiRequest<Result> implements SignalingMessage{
		private final String type;
		private final SignalingMessagePayload signalingMessagePayload;
		
		public Request(String type, SignalingMessagePayload signalingPayload) {
			this.type = type;
			this.signalingMessagePayload = signalingPayload;
		}
		
		public SignalingMessagePayload.Candidate getCandidate() {
			return signalingMessagePayload.getCandidate();
		}
		
		@Override
		public String getCid() {
			return signalingMessagePayload.getCid();
		}

		@Override
		protected ApiCommand getCommand() {
			// Builds a fresh Command on each call from the stored type and payload.
			return Command.of(type, signalingMessagePayload);
		}

		@Override
		public WiperApiConnection.Controller getController() {
			// Every signaling request goes to the call controller, whatever its type.
			return WiperApiConnection.Controller.call;
		}

		@Override
		public Timestamp getCreated() {
			return signalingMessagePayload.getCreated();
		}

		@Override
		public com.google.common.base.Optional<String> getDropReason() {
			return com.google.common.base.Optional.fromNullable(signalingMessagePayload.getReason());
		}

		@Override
		public com.ralvera.AccountId getFrom() {
			return signalingMessagePayload.getFrom();
		}

		@Override
		public com.google.common.base.Optional<SignalingMessagePayload.Candidate> getIceCandidate() {
			return com.google.common.base.Optional.fromNullable(signalingMessagePayload.getCandidate());
		}

		@Override
		public com.ralvera.AccountId getInitiator() {
			return signalingMessagePayload.getInitiator();
		}

		@Override
		public ActionType getActionType() {
			// Maps the request type through ActionType's underscore names. call_start and call_end
			// have no such constant, so for CallStart and CallEnd requests this returns null
			// rather than an ActionType.
			return ActionType.getByJsonTypeName(type).orNull();
		}
		
		public String getReason() {
			return signalingMessagePayload.getReason();
		}
		
		@Override
		public com.ralvera.AccountId getResponder() {
			return signalingMessagePayload.getResponder();
		}

		@Override
		protected Class<? extends Result> getResultClass() {
			return Result.class;
		}

		public String getSdp() {
			return signalingMessagePayload.getSdp();
		}
		@Override
		public com.google.common.base.Optional<String> getSessionDescription() {
			return com.google.common.base.Optional.fromNullable(signalingMessagePayload.getSdp());
		}

		@Override
		public String getSid() {
			return signalingMessagePayload.getSid();
		}
		
		public ArrayNode getStats() {
			return signalingMessagePayload.getStats();
		}

		@Override
		public com.ralvera.AccountId getTo() {
			return signalingMessagePayload.getTo();
		}

		public String getVideo() {
			return signalingMessagePayload.getVideo();
		}
		
		@Override
		public boolean isVideoProvided() {
			// Video counts as provided only when the payload's video value equals the literal
			// enabled; any other value, such as disabled, gives false.
			return TextUtils2.equals("enabled", signalingMessagePayload.getVideo()); 
		}
	}
}

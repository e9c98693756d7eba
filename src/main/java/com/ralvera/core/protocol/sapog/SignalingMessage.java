/*
 * Defines the read-only view of a call signaling message and the fixed set of action kinds it can
 * carry. Each ActionType constant pairs two spellings of the same action: an underscore form,
 * looked up by getByJsonTypeName, and a hyphen form, looked up by getByJingleTypeName. Both
 * lookups scan the shared types list.
 */
package com.ralvera.core.protocol.sapog;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.CollectionUtils;
import com.ralvera.CollectionUtils2;
import com.ralvera.TextUtils2;
import javax.annotation.Nonnull;
import com.google.common.base.Predicate;
import com.ralvera.AccountId;
import com.ralvera.SignalingMessagePayload;
import com.ralvera.Timestamp;

public interface SignalingMessage {
	AccountId getFrom();
	AccountId getTo();
	AccountId getInitiator();
	AccountId getResponder();
	Timestamp getCreated();
	String getCid();
	String getSid();
	ActionType getActionType();
	Optional<String> getSessionDescription();
	Optional<SignalingMessagePayload.Candidate> getIceCandidate();
	Optional<String> getDropReason();
	boolean isVideoProvided();
	
	public static enum ActionType {
		SessionInitiate("session_initiate", "session-initiate"),
		SessionAccept("session_accept", "session-accept"),
		SessionInfo("session_info", "session-info"),
		SessionTerminate("session_terminate", "session-terminate"),
		ContentModify("content_modify", "content-modify"),
		TransportInfo("transport_info", "transport-info");
		
		/**
		 * Built once at class initialisation, so the lookups scan one immutable list instead of
		 * copying values() on every call.
		 */
		public final static ImmutableList<ActionType> types = ImmutableList.copyOf(values());
		
		private final String jsonTypeName;
		private final String jingleTypeName;
		
		/**
		 * Returns the constant whose underscore name equals typeName, or absent. For example,
		 * session_info yields SessionInfo, while session-info yields absent because that spelling
		 * belongs to the other lookup.
		 */
		public static Optional<ActionType> getByJsonTypeName(final String typeName) {
			return Optional.fromNullable(
					CollectionUtils.getFirst(CollectionUtils.filter(types, new Predicate<ActionType>() {
						@Override
						public boolean apply(@Nonnull ActionType type) {
							return TextUtils2.equals(type.getJsonTypeName(), typeName);
						}
					})
				, null));
		}
		
		/**
		 * Same match on the hyphen names. All names are distinct, so at most one constant can
		 * match.
		 */
		public static Optional<ActionType> getByJingleTypeName(final String typeName) {
			return CollectionUtils2.firstOrAbsent(CollectionUtils.filter(types, new Predicate<ActionType>() {
				@Override
				public boolean apply(@Nonnull ActionType type) {
					return TextUtils2.equals(type.getJingleTypeName(), typeName);
				}
			}));
		}		
		public final String getJsonTypeName() {
			return jsonTypeName;
		}
		public final String getJingleTypeName() {
			return jingleTypeName;
		}
		
		ActionType(String jsonTypeName, String jingleTypeName) {
			this.jsonTypeName = jsonTypeName;
			this.jingleTypeName = jingleTypeName;
		}
	}
}

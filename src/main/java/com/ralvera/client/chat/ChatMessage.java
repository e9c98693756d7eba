/*
 * Describes a chat message with author, text, delivery status, timestamp and direction, generic
 * over its id type, and supplies shared Guava helpers that map messages to their status or keep
 * only incoming ones. Each helper is a single raw-typed instance that is cast to the caller's id
 * type on every request.
 */
package com.ralvera.client.chat;

import com.ralvera.AccountId;
import com.ralvera.Timestamp;
import com.google.common.base.Function;
import com.ralvera.Identifiable;
import com.google.common.base.Predicate;

import javax.annotation.Nonnull;

public interface ChatMessage<ID> extends Identifiable<ID>
{
    AccountId getAuthor();

    String getText();

    Status getStatus();

    Timestamp getTimestamp();

    boolean isIncoming();

    void dismiss();



    final class ChatMessageFunctions
    {
        /**
         * Raw-typed so that statusFunction can hand out this one instance for every id type.
         */
        private static Function<ChatMessage, ChatMessage.Status> STATUS_FUNCTION = new Function<ChatMessage, Status>()
        {
            @Override
            public final Status apply(@Nonnull ChatMessage input)
            {
                return input.getStatus();
            }
        };

        /**
         * Shares one untyped instance across all ID types; the cast is unchecked but holds because
         * getStatus does not depend on the ID type.
         */
        public static <T> Function<ChatMessage<T>, Status> statusFunction()
        {
            return (Function<ChatMessage<T>, Status>) (Function<?, ?>) STATUS_FUNCTION;
        }



		/**
		 * Accepts the messages whose isIncoming() is true.
		 */
		private static Predicate<ChatMessage> IS_INCOMING_FILTER = new Predicate<ChatMessage>()
		{
			@Override
			public final boolean apply(@Nonnull ChatMessage input)
			{
				return input.isIncoming();
			}
		};

		public static <T> Predicate<ChatMessage<T>> isIncomingFilter()
		{
			// Uses the same unchecked cast as statusFunction, which holds because isIncoming does
			// not depend on the id type either.
			return (Predicate<ChatMessage<T>>) (Predicate<?>) IS_INCOMING_FILTER;
		}
	}



    enum Status
    {
        send_failed,
        sending,
        stored,
        delivered,
        read
    }
}

/*
 * Sends a push notification to one account through the "send" call on the push_service controller,
 * naming the notification by a PushNotificationKey. Callers get a Request only from the with
 * factory, and getCommand turns its key and recipient into a Command serialized as "key" and "to".
 * Result declares no fields of its own.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;
import com.ralvera.core.type.PushNotificationKey;

import lombok.EqualsAndHashCode;

/**
 * Api calls for sending push notifications
 *
 */
@SuppressWarnings("unused")
public final class SendPushNotification
{
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult
    {
    }

    /**
     * The Command is package-private, so code outside this package goes through Request.with.
     */
    final static class Command extends ApiCommand
    {
        @JsonProperty("key")
        private final PushNotificationKey key;

        @JsonProperty("to")
        private final AccountId to;

        public Command(final PushNotificationKey key, final AccountId to)
        {
            this.key = key;
            this.to = to;
        }

        @Override
        public final String getType()
        {
            return "send";
        }
    }

    /**
     * Sends a push notification to the given account
     *
     */
    public static final class Request extends TypedApiRequest<Result>
    {
        private final PushNotificationKey key;
        private final AccountId to;

        /**
         * The constructor is private, so with is the only way to build a Request from outside this
         * class.
         */
        private Request(final PushNotificationKey key, final AccountId to)
        {
            this.key = key;
            this.to = to;
        }

        public static Request with(final PushNotificationKey key, final AccountId to)
        {
            return new Request(key, to);
        }

        @Override
        protected final ApiCommand getCommand()
        {
            // A new Command is built on each call from the stored key and recipient, passed
            // through unchanged.
            return new Command(key, to);
        }

        @Override
        public final Controller getController()
        {
            return Controller.push_service;
        }

        @Override
        protected final Class<? extends Result> getResultClass()
        {
            return Result.class;
        }
    }
}

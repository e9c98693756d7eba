/*
 * Registers a GCM push token through the "register" call on the push_service controller. The
 * Request keeps the token string, and getCommand wraps it in a Command that sends it as
 * gcm_registration_id. Result exposes the reply's "data" as a list of untyped objects.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Api calls for registration push notification tokens
 *
 */
@SuppressWarnings("unused")
public final class RegisterPushToken
{
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult
    {
        @JsonProperty("data")
        @Getter
        private List<Object> tokens;
    }

    /**
     * The Command is package-private, so code outside this package sends the call through Request
     * instead.
     */
    final static class Command extends ApiCommand
    {
        @JsonProperty("gcm_registration_id")
        private final String gcmToken;

        public Command(final String gcmToken)
        {
            this.gcmToken = gcmToken;
        }

        @Override
        public final String getType()
        {
            return "register";
        }
    }

    /**
     * Registers GCM token for push notifications
     *
     */
    public static final class Request extends TypedApiRequest<Result>
    {
        /**
         * This is the Request's only state; it is not checked for null or empty.
         */
        private final String gcmToken;

        /**
         * Constructor
         *
         * @param gcmToken GCM token to register
         */
        public Request(final String gcmToken)
        {
            this.gcmToken = gcmToken;
        }

        @Override
        public final Controller getController()
        {
            return Controller.push_service;
        }

        @Override
        protected final ApiCommand getCommand()
        {
            // Each call wraps the stored token in a new Command.
            return new Command(gcmToken);
        }

        @Override
        protected final Class<? extends Result> getResultClass()
        {
            return Result.class;
        }
    }
}

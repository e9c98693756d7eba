/*
 * Removes a GCM push token through the "unregister" call on the push_service controller. The
 * Request keeps the token string, and getCommand wraps it in a Command that sends it as
 * gcm_registration_id. Result exposes the reply's "data" as a list of untyped objects, with a
 * getter and setter.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Unregisters push notification token from given account
 *
 */
@SuppressWarnings("unused")
public final class UnregisterPushToken
{
    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult
    {
        @JsonProperty("data")
        private List<Object> tokens;

        /**
         * This toString is written by hand and prints only the tokens, not any superclass state.
         * For example, it gives "Unregister.Result(tokens=[a, b])", with the fixed label
         * Unregister rather than the class name.
         */
        @Override
        public String toString()
        {
            return "Unregister.Result(tokens=" + getTokens() + ")";
        }
    }

    /**
     * The Command is package-private, so outside callers reach it only through Request.
     */
    static final class Command extends ApiCommand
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
            return "unregister";
        }
    }

    /**
     * Unregisters push token from given account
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
         * @param gcmToken gcm token to unregister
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

/*
 * Builds the "unregister" command for the push_service controller, which sends a token as
 * gcm_registration_id and reads a list of TToken values from "data". It follows the same shape as
 * Register, except that the Request has a hand-written constructor and the Result uses @Data.
 */
package com.ralvera.core.protocol.request.pushservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TToken;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@SuppressWarnings({"UnusedDeclaration", "ConstantConditions"})
public class Unregister {

    @RequiredArgsConstructor
    private static class Command extends AbstractCommand {

        @JsonProperty("gcm_registration_id")
        private final String gcmToken;

        @Override
        public String getType() {
            return "unregister";
        }
    }

    // @Data adds a setter and toString for tokens alongside the getter, and EqualsAndHashCode with
    // callSuper includes CommandResult's fields in equality and hashing.
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {

        @JsonProperty("data")
        private List<TToken> tokens;
    }

    public static class Request extends SingleCommandRequest<Result> {

        private final String gcmToken;

        @Override
        protected AbstractCommand getCommand() {
            // A new Command is built on each call from the stored token, and the token is not
            // null-checked at any point before serialization.
            return new Command(gcmToken);
        }

        @Override
        protected Class<? extends Result> getResultClass() {
            return Result.class;
        }

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.push_service;
        }

        public Request(String gcmToken) {
            this.gcmToken = gcmToken;
        }
    }

}

/*
 * Builds the "register" command for the push_service controller, which sends one token as
 * gcm_registration_id and reads a list of TToken values from the "data" field of the response. The
 * Request keeps only the token string and creates a new Command each time getCommand is called.
 */
package com.ralvera.core.protocol.request.pushservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TToken;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@SuppressWarnings({"UnusedDeclaration", "ConstantConditions"})
public class Register {

    @RequiredArgsConstructor
    private static class Command extends AbstractCommand {

        @JsonProperty("gcm_registration_id")
        private final String gcmToken;

        @Override
        public String getType() {
            return "register";
        }
    }

    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {

        @JsonProperty("data")
        private List<TToken> tokens;
    }

    // Lombok generates a constructor that takes gcmToken, and it does no null check, unlike the
    // event requests.
    @RequiredArgsConstructor
    public static class Request extends SingleCommandRequest<Result> {

        private final String gcmToken;

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.push_service;
        }

        @Override
        protected AbstractCommand getCommand() {
            return new Command(gcmToken);
        }

        @Override
        protected Class<? extends Result> getResultClass() {
            return Result.class;
        }
    }

}

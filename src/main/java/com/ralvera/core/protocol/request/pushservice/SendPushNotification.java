/*
 * Builds the "send" command for the push_service controller, which carries a PushNotificationKey
 * and the AccountId it is addressed to. Requests can only be made through the static with factory,
 * because the Lombok constructor is private. The Request stores both values and wraps them in a
 * new Command on each getCommand call. The Result adds no fields of its own, so callers get only
 * what CommandResult holds.
 */
package com.ralvera.core.protocol.request.pushservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.type.PushNotificationKey;
import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import com.ralvera.AccountId;

@SuppressWarnings({"UnusedDeclaration", "ConstantConditions"})
public class SendPushNotification {

    @RequiredArgsConstructor
    private static class Command extends AbstractCommand {

        @JsonProperty("key")
        private final PushNotificationKey key;
        @JsonProperty("to")
        private final AccountId to;

        @Override
        public String getType() {
            return "send";
        }
    }

    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {
    }

    // AccessLevel.PRIVATE makes with(key, to) the only way to create a Request from outside, and
    // neither argument is null-checked.
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static class Request extends SingleCommandRequest<Result> {

        private final PushNotificationKey key;
        private final AccountId to;

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.push_service;
        }

        @Override
        protected AbstractCommand getCommand() {
            return new Command(key, to);
        }

        @Override
        protected Class<? extends Result> getResultClass() {
            return Result.class;
        }

        public static Request with(PushNotificationKey key, AccountId to) {
            return new Request(key, to);
        }

    }
}

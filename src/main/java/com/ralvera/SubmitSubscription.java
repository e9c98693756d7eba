/*
 * Submits signed subscription data through the "submit_android_subscription" call on the purchase
 * controller. The static request method pairs the data with its signature in a RequestData, wraps
 * that in a Command and hands it to CommandBackedRequest.of. Here the Command itself names its
 * controller and result class, with no separate Request subclass. Result reads the reply's "data"
 * into a SubscriptionData that holds a subscription period.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;

public final class SubmitSubscription
{
    /**
     * The class only holds static members; the private constructor throws, so even a reflective
     * instantiation fails.
     */
    private SubmitSubscription()
    {
        throw Exceptions.unsupported("STUB!");
    }

    public static WiperApiConnection.Request<Result> request(final String data, final String dataSignature)
    {
        // Each call builds a fresh RequestData and Command; neither string is checked before being
        // sent.
        return CommandBackedRequest.of(new Command(RequestData.of(data, dataSignature)));
    }

    @Value
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class RequestData
    {
        @JsonProperty("signed_data")
        private final String data;

        @JsonProperty("signature")
        private final String dataSignature;

        public static RequestData of(final String data, final String dataSignature)
        {
            return new RequestData(data, dataSignature);
        }
    }

    @Getter
    public static final class SubscriptionData
    {
        @JsonProperty("subscription_period")
        private SubscriptionPeriod subscriptionPeriod;
    }

    @Getter
    @ToString(callSuper = true)
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult
    {
        @JsonProperty("data")
        private SubscriptionData data;
    }

    public static final class Command extends TypedCommand<Result>
    {
        public Command(final RequestData data)
        {
            // The final field is assigned here even though it is declared further down; its
            // position in the class does not affect this assignment.
            this.data = data;
        }

        @SuppressWarnings({"MethodDoesntCallSuperMethod", "RefusedBequest"})
        @Override
        public final WiperApiConnection.Controller getController()
        {
            return WiperApiConnection.Controller.purchase;
        }

        @SuppressWarnings({"MethodDoesntCallSuperMethod", "RefusedBequest"})
        @Override
        public final Class<? extends Result> getResultClass()
        {
            return Result.class;
        }

        @Override
        @SuppressWarnings({"MethodDoesntCallSuperMethod", "RefusedBequest"})
        public final String getType()
        {
            return "submit_android_subscription";
        }

        /**
         * The RequestData is nested under "data" in the command body, so the signed strings are
         * sent one level down rather than at the top.
         */
        @SuppressWarnings("FieldAccessedSynchronizedAndUnsynchronized")
        @JsonProperty("data")
        private final RequestData data;
    }
}

/*
 * Holds one purchase record. The raw purchase JSON and its signature are kept as given, while
 * selected fields are copied out, with missing ones defaulting to empty strings, zero or false.
 * The static functions and accountPredicate let callers map and filter purchases, linking a
 * purchase's developerPayload text back to an account through DeveloperPayload.parse.
 * getResponseCode reads the service's response code from a bundle.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.base.Function;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public final class Purchase {
    public final ItemType itemType;
    public final String json;
    public final String signature;

    private final String orderId;
    private final String packageName;
    final String productId;
    private final long purchaseTime;
    private final int purchaseState;
    final String developerPayload;

    public final String token;
    private final boolean autoRenewing;

    /**
     * Malformed json throws JSONException. Null item type, json or signature is rejected. Because
     * signature is checked last, a null signature with malformed json throws JSONException first.
     */
    public Purchase(ItemType itemType, @Nonnull final String json, @Nonnull final String signature) throws JSONException {
        this.itemType = Preconditions.checkNotNull(itemType);

        this.json = Preconditions.checkNotNull(json);

        JSONObject o = new JSONObject(this.json);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        productId = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // Uses "token" if present, otherwise "purchaseToken", otherwise an empty string.
        token = o.optString("token", o.optString("purchaseToken"));
        autoRenewing = o.optBoolean("autoRenewing");

        this.signature = Preconditions.checkNotNull(signature);
    }

    /**
     * A missing code counts as 0. An Integer is returned as is, and a Long is narrowed with an int
     * cast, so 6L gives 6. Any other type throws IllegalStateException.
     */
    public static int getResponseCode(final Bundle extras) {
        final Object code = extras.get("RESPONSE_CODE");

        if (code == null) { return 0; }
        else if (code instanceof Integer) { return  (Integer) code; }
        else if (code instanceof Long) { return (int) ((long) (Long) code); }
        else {
            throw new IllegalStateException("Unexpected type for bundle response code: " + code.getClass().getName());
        }
    }

    public static final Function<Purchase, String> productIdFunction = new Function<Purchase, String>() {
        @Override
        public String apply(@Nonnull Purchase input) { return input.productId; }
    };

    public static final Function<Purchase, Optional<DeveloperPayload>> developerPayloadFunction = new Function<Purchase, Optional<DeveloperPayload>>() {
        @Override
        public Optional<DeveloperPayload> apply(@Nonnull Purchase input) { return DeveloperPayload.parse(input.developerPayload); }
    };

    public static final Function<Purchase, String> tokenFunction = new Function<Purchase, String>() {
        @Override
        public String apply(@Nonnull Purchase input) { return input.token; }
    };

    /**
     * Accepts a purchase when its developer payload parses to a DeveloperPayload whose account id
     * equals accountId. The check is built by composing developerPayloadFunction, the
     * Optional-aware predicate and accountIdGetter.
     */
    public static Predicate<Purchase> accountPredicate(final AccountId accountId) {
        return Predicates.compose(
            OptionalUtils.predicateOnOptional(
                Predicates.compose(
                    Predicates.equalTo(accountId),
                    DeveloperPayload.accountIdGetter)),
            developerPayloadFunction);
    }

    @Override
    public String toString() { return "P(type:" + itemType + ", data:" + json + ")"; }
}

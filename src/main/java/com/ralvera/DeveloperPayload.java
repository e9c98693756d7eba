/*
 * Carries an account id and a price, held as micros text plus a currency, through the billing flow
 * as a JSON string. create builds one from an AccountId and a ProductDescription, toJson turns it
 * into the payload text, and fromJson and parse read it back, with parse logging any failure and
 * returning an absent Optional. Equality and hash code look only at the account id, so two
 * payloads for one account with different prices are equal.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.utils.Try;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;

public class DeveloperPayload {

    private static final Logger LOG = LoggerFactory.getLogger(DeveloperPayload.class);

    @ToString @EqualsAndHashCode
    public static final class Money {
        /**
         * Kept as text. create turns the long into text with String.valueOf, so 990000 becomes
         * "990000", and fromJson reads it back with getString.
         */
        final String priceMicros;
        final String currency;

        private Money(String priceMicros, String currency) {
            this.priceMicros = priceMicros;
            this.currency = currency;
        }

        public static Money of(String priceMicros, String currency) { return new Money(priceMicros, currency); }

    }

    AccountId accountId;

    private Money money;

    /**
     * Wraps fromJson in Try, so malformed text gives an absent result and one error log line
     * instead of throwing.
     */
    public static Optional<DeveloperPayload> parse(final String json) {
        Try<DeveloperPayload> parsed = Try.of(new Callable<DeveloperPayload>() {
            @Override
            public DeveloperPayload call() throws JSONException { return DeveloperPayload.fromJson(new JSONObject(json)); }
        });

        Function<Throwable, Optional<DeveloperPayload>> onFailure = new Function<Throwable, Optional<DeveloperPayload>>() {
            @Override
            public Optional<DeveloperPayload> apply(Throwable input) {
                LOG.error("Parsing {} failed at {}", json, ThrowableUtils.describe(input));

                return Optional.absent();
            }
        };

        // On success the parsed value is wrapped. On failure onFailure logs the input together
        // with the described throwable.
        return parsed.isFailure() ? onFailure.apply(parsed.getFailure()) : Optional.fromNullable(parsed.get());
    }

    public static DeveloperPayload create(final AccountId accountId, ProductDescription productDescription) {
        final DeveloperPayload result = new DeveloperPayload();

        result.accountId = accountId;
        // The price comes from the product's micros and currency code, so the payload records the
        // price that was offered when the buy intent was requested.
        result.money = Money.of(String.valueOf(productDescription.priceMicroValue), productDescription.priceCurrencyCode);

        return result;
    }

    /**
     * Used by Purchase.accountPredicate to pull the account id out of a parsed payload for
     * comparison.
     */
    public static final Function<DeveloperPayload, AccountId> accountIdGetter = new Function<DeveloperPayload, AccountId>() {
        @Override
        public AccountId apply(final @Nonnull DeveloperPayload input) { return input.accountId; }
    };

    /**
     * account_id is required, because getLong throws JSONException when it is missing. price is
     * optional and leaves money null when absent, but if price is present, both priceMicros and
     * currency must be present too.
     */
    static public DeveloperPayload fromJson(final JSONObject json) throws JSONException {
        DeveloperPayload result = new DeveloperPayload();

        result.accountId = AccountId.fromLong(json.getLong("account_id"));

        JSONObject price = json.optJSONObject("price");
        if (price != null) {
            result.money = Money.of(price.getString("priceMicros"), price.getString("currency"));
        }

        return result;
    }

    /**
     * Requires money to be set, which create guarantees but fromJson does not when the price
     * object is absent. SneakyThrows rethrows the checked JSONException unchecked.
     */
    @SneakyThrows
    public String toJson() {
        JSONObject result = new JSONObject();
        result.put("account_id", accountId.toLong());
        Money money = this.money;
        JSONObject price = new JSONObject();
        price.put("priceMicros", money.priceMicros);
        price.put("currency", money.currency);

        result.put("price", price);

        return result.toString();
    }


    /**
     * Compares accountId only and ignores money. hashCode follows the same rule, so the two stay
     * consistent.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DeveloperPayload)) return false;
        final DeveloperPayload other = (DeveloperPayload) o;
        final Object this$accountId = this.accountId;
        final Object other$accountId = other.accountId;
        if (this$accountId == null ? other$accountId != null : !this$accountId.equals(other$accountId)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $accountId = this.accountId;
        // With a null accountId the hash is 1 * 59 + 43 = 102.
        result = result * PRIME + ($accountId == null ? 43 : $accountId.hashCode());
        return result;
    }

    @Override
    public String toString() { return "DeveloperPayload(accountID=" + this.accountId + ", money=" + this.money + ")"; }

}

/*
 * Parses one SKU details JSON string from the billing service into a product description. Missing
 * fields become empty strings or zero instead of errors, and invalid JSON is rethrown unchecked
 * through SneakyThrows. priceMicroValue and priceCurrencyCode feed DeveloperPayload.create, and
 * priceGetter exposes the display price text.
 */
package com.ralvera;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;

import org.json.JSONObject;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

@ToString @EqualsAndHashCode
@SuppressWarnings("UnusedDeclaration")
public final class ProductDescription {
    private final String productID;
    private final ItemType itemType;

    final String price;
    final long priceMicroValue;
    final String priceCurrencyCode;

    private final String title;
    private final String description;


    public final static Function<ProductDescription, String> priceGetter = new Function<ProductDescription, String>() {
        @Override
        public String apply(final @Nonnull ProductDescription input) { return input.price; }
    };

    @SneakyThrows
    public ProductDescription(ItemType itemType, String descriptionJson) {
        // A null item type fails here, before any parsing is done.
        this.itemType = Preconditions.checkNotNull(itemType);

        JSONObject json = new JSONObject(descriptionJson);


        productID = json.optString("productId");

        price = json.optString("price");

        // Stored in micros, millionths of the currency unit, so 990000 means 0.99. A missing field
        // gives 0.
        priceMicroValue = json.optLong("price_amount_micros");
        priceCurrencyCode = json.optString("price_currency_code");

        title = json.optString("title");
        this.description = json.optString("description");
    }
}

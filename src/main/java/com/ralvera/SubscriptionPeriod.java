package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class SubscriptionPeriod {

    @JsonProperty("id")
    public Long id;

    /**
     * The JSON key "sku" is stored here under the name purchaseId.
     */
    @JsonProperty("sku")
    private String purchaseId;

    @JsonProperty("platform")
    private String platform;

    @Override
    public String toString() {
        return "TSubscriptionPeriod(ID=" + id + ", purchaseId=" + purchaseId + ", platform=" + platform + ")";
    }
}

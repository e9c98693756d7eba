/*
 * Stand-in for the Google Play Store's billing service (action
 * "com.android.vending.billing.InAppBillingService.BIND", API version 3), which no registry
 * serves. It answers unpaid: the subscription is listed, but no purchase is owned and a buy
 * request comes back cancelled. Only a test's own call to setPurchases may list purchases, and
 * the app still checks each purchase's signature against its own key.
 */
package com.android.vending.billing;

import android.os.Bundle;

import com.ralvera.BillingInterface;

import java.util.ArrayList;
import java.util.List;

public final class InAppBillingService extends BillingInterface.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private ArrayList<String> purchaseData = new ArrayList<>();
    private ArrayList<String> signatures = new ArrayList<>();

    public void setPurchases(List<String> purchaseData, List<String> signatures) {
        this.purchaseData = new ArrayList<>(purchaseData);
        this.signatures = new ArrayList<>(signatures);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? RESULT_OK : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        final ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"$4.99\","
                    + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\","
                    + "\"title\":\"Premium\",\"description\":\"Premium movies\"}");
        }
        final Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        final Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        final Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}

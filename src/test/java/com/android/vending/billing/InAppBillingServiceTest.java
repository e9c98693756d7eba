package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The stand-in of the Play billing service answers as for a user who never paid.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingServiceTest {

    private final InAppBillingService service = new InAppBillingService();

    @Test
    public void subscriptionsAreSupportedOnlyForApiVersion3() {
        assertEquals(0, service.isBillingSupported(3, "com.ralvera.android", "subs"));
        assertEquals(3, service.isBillingSupported(2, "com.ralvera.android", "subs"));
    }

    @Test
    public void theProductIsListedWithAPrice() throws Exception {
        final Bundle skus = new Bundle();
        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList("premium_monthly")));

        final Bundle details = service.getSkuDetails(3, "com.ralvera.android", "subs", skus);

        assertEquals(0, details.getInt("RESPONSE_CODE"));
        final JSONObject product = new JSONObject(details.getStringArrayList("DETAILS_LIST").get(0));
        assertEquals("premium_monthly", product.getString("productId"));
        assertEquals("subs", product.getString("type"));
    }

    @Test
    public void noPurchaseIsOwned() {
        final Bundle owned = service.getPurchases(3, "com.ralvera.android", "subs", null);

        assertEquals(0, owned.getInt("RESPONSE_CODE"));
        assertTrue(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        assertTrue(owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").isEmpty());
    }

    @Test
    public void buyingIsCancelledWithoutAPurchaseScreen() {
        final Bundle buy = service.getBuyIntent(3, "com.ralvera.android", "premium_monthly", "subs", "payload");

        assertEquals(1, buy.getInt("RESPONSE_CODE"));
        assertNull(buy.getParcelable("BUY_INTENT"));
    }

    @Test
    public void onlyATestsOwnPurchasesAreListed() {
        service.setPurchases(Arrays.asList("{\"productId\":\"premium_monthly\"}"), Arrays.asList("not-signed"));

        final Bundle owned = service.getPurchases(3, "com.ralvera.android", "subs", null);

        assertEquals(1, owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertEquals("not-signed", owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0));
    }
}

/*
 * Talks to the Play billing service over a bound connection to look up, verify and buy one
 * subscription SKU. The constructor starts the binding. BillingConnection holds the service
 * interface in an Optional that the connect and disconnect callbacks set and reset, and each query
 * reads it and falls back to an empty result or a failed future while it is absent. Purchase data
 * from the service is checked against an embedded RSA public key before it becomes a Purchase.
 * purchase attaches a DeveloperPayload carrying the account, which findPurchase later uses to
 * match purchases to an account. clear unbinds the service.
 */
package com.ralvera;

import com.google.common.util.concurrent.SettableFuture;
import com.google.common.collect.FluentIterable;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.util.activity.ActivityWithCallbacks;
import com.ralvera.android.utils.ErrorCodeException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InAppBillingClient implements Clearable {

    private static final Logger LOG = LoggerFactory.getLogger(InAppBillingClient.class);

    private final Context context;

    private final BillingConnection connection = new BillingConnection();

    /**
     * Adapts parsePurchase to a two-argument function, so the zipped pairs of purchase data and
     * signature can be mapped to Purchase objects.
     */
    private final BinaryFunction<String, String, Purchase> purchaseParser = new BinaryFunction<String, String, Purchase>() {
        @Override
        public Purchase apply2(String purchaseData, String signature) {
            return parsePurchase(purchaseData, signature);
        }
    };

    public InAppBillingClient(final Context context) {
        // The application context is kept, so the binding and later unbindService calls use the
        // application's lifetime rather than the caller's.
        this.context = context.getApplicationContext();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService connects asynchronously. Until onServiceConnected runs, the service stays
        // absent and queries return empty results or failed futures.
        this.context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

    }

    private final Predicate<BillingInterface> billingSupported = new Predicate<BillingInterface>() {
        @SneakyThrows
        private boolean isSupported(@Nonnull BillingInterface billing) {
            // Asks, under billing API version 3, whether subscriptions are supported for this
            // package; 0 means supported. SneakyThrows lets a checked exception from the remote
            // call escape unchecked.
            int response = billing.isBillingSupported(3, context.getPackageName(), ItemType.SUBS.getValue());

            return response == 0;
        }

        @Override
        public boolean apply(@Nonnull BillingInterface billing) { return isSupported(billing); }
    };


    private final Function<BillingInterface, ImmutableList<Purchase>> purchaseMapper = new Function<BillingInterface, ImmutableList<Purchase>>() {
        @Override
        public ImmutableList<Purchase> apply(final BillingInterface billing) {
            return loadPurchases(billing);
        }
    };

    @SneakyThrows
    private final ImmutableList<Purchase> loadPurchases(@Nonnull final BillingInterface billing) {
        Optional<String> continuationToken = Optional.absent();
        final ImmutableList.Builder<Purchase> purchasedProductsBuilder = ImmutableList.builder();
        boolean hasNext;

        do {
            try {
                Bundle purchasedProductsBundle = billing.getPurchases(
                    3, context.getPackageName(),
                    ItemType.SUBS.getValue(), continuationToken.orNull());

                continuationToken = Optional.fromNullable(
                    purchasedProductsBundle.getString("INAPP_CONTINUATION_TOKEN"));

                final int responseCode = Purchase.getResponseCode(purchasedProductsBundle);

                switch (responseCode) {
                    case 0:
                        final List<String> purchaseDataText = purchasedProductsBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        final List<String> purchaseDataSignatures = purchasedProductsBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        // The data and signature lists are paired by position.
                        // FluentIterable.transform is lazy, so parsing and signature checks
                        // actually run inside addAll, which is still within the try.
                        final Iterable<Purchase> list = FluentIterable.from(CollectionUtils2.zip(purchaseDataText, purchaseDataSignatures))
                            .transform(FunctionCombinators.entryFunction(purchaseParser));

                        purchasedProductsBuilder.addAll(list);

                        // More pages follow while the service returns a continuation token
                        hasNext = StringUtils2.isNotBlank(continuationToken.orNull());
                        break;

                    case 3:
                        throw new ErrorCodeException(4);

                    default:
                        LOG.error("Response: {}", responseCode);

                        return ImmutableList.of();
                }
            }
            catch (final ErrorCodeException erorInfoCode) {
                LOG.error("Failure: {}", erorInfoCode);

                throw erorInfoCode;
            } catch (final IllegalStateException e) {
                LOG.error("Failure: {}", e);

                return ImmutableList.of();
            }
        } while (hasNext);

        final ImmutableList<Purchase> results = purchasedProductsBuilder.build();

        LOG.debug("Purchases list: {}", results);

        return results;
    }

    private final static String ITEM_SKU = "com.ralvera.android.premium.1";
    /**
     * Base64 text of an X.509-encoded RSA public key. verifySignature uses it to check each
     * purchase's signature.
     */
    private final static String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3LJHmEaOSNKtYogMMt40hnJFL5TIIXFH6K3gC4rdTZJ+cKUfuC1sLgwXUsfJD5JyB3gfi6Sgl+B7QCrKwMaPzxiEuS5R2r9SkFAJGxily1s15XJBmH+irYSvW0kGknnJIF87IWrlmLsmz2iy1zLVtfgxLLyjQthAryc2GulhbBCmVTjl12DZ3Ru+O0JX06Q3CwhtwwgDRwWVHr8ELnhsD8PTKYOg3D/KYB3RCc1x7K5rElCEGfwDK/6D3rS3XGy1tx5jrDnGqzR8Iqb8fTKhela5dwwszs0dI3IXpKORcfMJTsbSV8hYZARNO6jJkhnrPxVdbu90RRA3lQx8Y6pi7QIDAQAB";
    private final static String KEY_FACTORY_ALGORITHM = "RSA";
    private final static String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Returns false for empty input, a bad signature, an unknown algorithm, an invalid key, a
     * signature error, or Base64 that cannot be decoded, since Base64.decode throws
     * IllegalArgumentException. Only an invalid key spec is rethrown as IllegalArgumentException.
     * That throw comes from a catch block, so the later IllegalArgumentException clause does not
     * catch it.
     */
    private static boolean verifySignature(final @Nonnull String publicKeyBase64, final @Nonnull String signedData, final @Nonnull String signatureBase64) {
        if (!StringUtils2.isNotEmpty(signedData) || !StringUtils2.isNotEmpty(publicKeyBase64) || !StringUtils2.isNotEmpty(signatureBase64)) {
            LOG.error("Purchase verification failed: missing data.");
            return false;
        }

        final PublicKey key;

        try {
            byte[] signature = Base64.decode(signatureBase64, Base64.DEFAULT);

            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            byte[] decodedKey = Base64.decode(publicKeyBase64, Base64.DEFAULT);
            key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            if (!sig.verify(signature)) {
                LOG.error("Signature verification failed.");
                return false;
            }
            return true;
        }
        catch (InvalidKeySpecException e) {
            LOG.error("Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
        catch (NoSuchAlgorithmException e) {
            LOG.error("NoSuchAlgorithmException.");
        }
        catch (InvalidKeyException e) {
            LOG.error("Invalid key specification.");
        }
        catch (SignatureException e) {
            LOG.error("Signature exception.");
        }
        catch (IllegalArgumentException e) {
            LOG.error("Base64 decoding failed.");
        }

        return false;
    }

    /**
     * A failed signature check and malformed JSON both surface as IllegalStateException.
     * loadPurchases turns that into an empty list, and the purchase result handler passes it to
     * the future.
     */
    private static Purchase parsePurchase(@Nonnull final String purchaseData, @Nonnull final String signature) {
        try {
            if (!verifySignature(PUBLIC_KEY, purchaseData, signature)) {
                throw new IllegalStateException("Illegal subscription");
            }
            else {
                return new Purchase(ItemType.SUBS, purchaseData, signature);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Illegal subscription", e);
        }
    }

    /**
     * Takes a purchase whose product id equals ITEM_SKU from the current purchase list, then keeps
     * it only if Purchase.accountPredicate accepts it, that is, if its developer payload names the
     * given account.
     */
    public Optional<Purchase> findPurchase(final AccountId account) {
        return OptionalUtils.filterOptional(
            CollectionUtils.tryFind(getPurchases(), Predicates.compose(Predicates.equalTo(ITEM_SKU), Purchase.productIdFunction)),
            Purchase.accountPredicate(account));
    }

    /**
     * While the service is absent, the mapper is not called and the result is an empty list.
     */
    public ImmutableList<Purchase> getPurchases() { return connection.service.transform(purchaseMapper).or(ImmutableList.of()); }

    /**
     * Fails at once with ErrorCodeException(2) when the service is not connected or the product
     * details cannot be loaded. It fails with ErrorCodeException(1) when the service returns no
     * buy intent. Otherwise the future completes from the activity result: response 0 gives the
     * verified purchase, response 1 gives absent, and any other code gives an
     * IllegalStateException.
     */
    public ListenableFuture<Optional<Purchase>> purchase(@Nonnull final ActivityWithCallbacks activity, @Nonnull final AccountId acc) {

        final Optional<ProductDescription> productDescriptionOption = getProductDetails();

        final Optional<BillingInterface> billingOption = connection.service;
        ListenableFuture<Optional<Purchase>> purchasedProduct;

        if (!billingOption.isPresent() || !productDescriptionOption.isPresent()) {
            purchasedProduct = Futures.immediateFailedFuture(new ErrorCodeException(2));

            return purchasedProduct;
        }

        final BillingInterface billing = billingOption.get();

        try {
            final Bundle buyIntentBundle = billing.getBuyIntent(3, activity.getPackageName(),
                ITEM_SKU, ItemType.SUBS.getValue(),
                DeveloperPayload.create(acc, productDescriptionOption.get()).toJson());

            final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            if (pendingIntent == null) {
                purchasedProduct = Futures.immediateFailedFuture(new ErrorCodeException(1));
            }
            else {
                final SettableFuture<Optional<Purchase>> settable = SettableFuture.create();

                final int ACTIVITY_REQUEST_CODE = 100001;

                activity.addResultHandler(new CallbackContracts.ActivityResultHandler() {
                    @Override
                    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                        // The handler removes itself before doing anything else, so it handles at
                        // most one result.
                        activity.removeResultHandler(this);
                        // Purchase.getResponseCode treats a missing RESPONSE_CODE as 0.
                        int responseCode = Purchase.getResponseCode(data.getExtras());

                        try {
                            if (responseCode == 0) {
                                settable.set(Optional.of(parsePurchase(
                                    data.getStringExtra("INAPP_PURCHASE_DATA"),
                                    data.getStringExtra("INAPP_DATA_SIGNATURE"))));
                            }
                            else if (responseCode == 1) {
                                settable.set(Optional.<Purchase>absent());
                            }
                            else {
                                settable.setException(new IllegalStateException("Unknown response: " + responseCode));
                            }
                        }
                        catch (final Exception e) {
                            settable.setException(e);
                        }

                        return requestCode == ACTIVITY_REQUEST_CODE;
                    }

                    @Override
                    public int[] getRequestCodes() { return new int[] {ACTIVITY_REQUEST_CODE}; }
                });

                // Starts the purchase flow. Its result returns through the handler registered
                // above, under ACTIVITY_REQUEST_CODE.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), ACTIVITY_REQUEST_CODE, new Intent(), 0, 0, 0);

                purchasedProduct = settable;
            }
        }
        catch (final Exception e) {
            // Any error from getBuyIntent or from launching the intent is reported through a
            // failed future rather than thrown.
            purchasedProduct = Futures.immediateFailedFuture(e);
        }

        return purchasedProduct;
    }

    /**
     * Queries the details of ITEM_SKU and returns the first description. The result is absent when
     * the service is absent, when the response code is nonzero, or when the details list is empty.
     */
    public Optional<ProductDescription> getProductDetails() {
        final Set<String> productIds = Collections.singleton(ITEM_SKU);
        final String packageName = context.getPackageName();

        return CollectionUtils2.firstOrAbsent(connection.service.transform(new Function<BillingInterface, ImmutableList<ProductDescription>>() {
            @SneakyThrows
            @Override
            public ImmutableList<ProductDescription> apply(final BillingInterface billing) {
                final Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(productIds));

                final Bundle skusDetails = billing.getSkuDetails(3, packageName, ItemType.SUBS.getValue(), querySkus);
                // Read with Bundle.getInt, which gives 0 when the key is missing, unlike
                // Purchase.getResponseCode, which also accepts a Long.
                final int response = skusDetails.getInt("RESPONSE_CODE");

                if (response != 0) {
                    return ImmutableList.of();
                }

                final List<String> responseList = skusDetails.getStringArrayList("DETAILS_LIST");
                final Function<String, ProductDescription> stringToProductDescription = new Function<String, ProductDescription>() {

                    @Override
                    public ProductDescription apply(final String json) {
                        return new ProductDescription(ItemType.SUBS, json
                        );
                    }
                };

                final Iterable<ProductDescription> stringIterable = CollectionUtils.transform
                    (responseList, stringToProductDescription);
                return ImmutableList.copyOf(stringIterable);
            }
        }).or(ImmutableList.of()));
    }

    @Override
    public void clear() { context.unbindService(connection); }

    /**
     * Holds the service interface while the service is bound. The disconnect callback resets it to
     * absent, so callers take their fallback paths again.
     */
    final static class BillingConnection implements ServiceConnection {
        Optional<BillingInterface> service = Optional.absent();

        @Override
        public void onServiceDisconnected(final ComponentName name) { service = Optional.absent(); }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            service = Optional.fromNullable(BillingInterface.Stub.asInterface(binder));
        }
    }
}

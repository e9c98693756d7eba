/*
 * Tracks whether the signed-in account has a subscription and turns in-app billing purchases into
 * server-side subscriptions. hasSubscription starts from the account holder and follows it through
 * an observer; a sync callback registers any local purchase for the account, and checkSubscription
 * registers an existing purchase or starts a new billing purchase. registerSubscription submits
 * the purchase to the server, retries retryable failures, stores the returned subscription period
 * in the account and remembers tokens the server rejects so they are not sent again.
 */
package com.ralvera;

import com.ralvera.core.AbstractSyncAdapter;
import com.google.common.collect.Iterables;
import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Suppliers;
import com.ralvera.android.ui.util.activity.ActivityWithCallbacks;
import com.ralvera.android.utils.ErrorCodeException;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiException;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SubscriptionManager {


	public final ObservableValue2<Boolean> hasSubscription = ObservableValue2.of(false);
	public final Supplier<Optional<ProductDescription>> subscriptionSupplier;

	final WiperClientApi clientService;
	final UserAccountHolder purchaseState;
	public final InAppBillingClient billing;

	static final Logger log = LoggerFactory.getLogger("/wbsa\\");


	public SubscriptionManager(WiperClientApi clientService, UserAccountHolder purchaseState, InAppBillingClient billing){
		this.clientService = Preconditions.checkNotNull(clientService);
		this.purchaseState = Preconditions.checkNotNull(purchaseState);
		this.billing = Preconditions.checkNotNull(billing);

		log.debug("Purchases available: {}", billing.getPurchases());

		// The first update with an account writes the value field directly; later updates go
		// through set and only when the server's answer differs from the current value.
		purchaseState.addObserver(new Observer<UserAccountHolder>() {
			private boolean initialized;

			@Override
			public void handleUpdate(UserAccountHolder value){
				if(value.hasAccount2() && !initialized){
					hasSubscription.value = value.getSubscriptionPeriodID2().isPresent();
					initialized = true;
				} else if(initialized && value.hasAccount2()){
					boolean hasFromServer = value.getSubscriptionPeriodID2().isPresent();
					if(hasSubscription.value != hasFromServer){
						hasSubscription.set(value.getSubscriptionPeriodID2().isPresent());
					}
				}
			}
		});

		// True only when an account exists and already carries a subscription period id.
		hasSubscription.set(purchaseState.hasAccount2() && purchaseState.getSubscriptionPeriodID2().isPresent());

		clientService.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApiWithXmpp, new SubscriptionCheck());

		// Billing product details are cached for two minutes; a get after that asks billing again.
		subscriptionSupplier = Suppliers.memoizeWithExpiration(new Supplier<Optional<ProductDescription>>() {
			@Override
			public Optional<ProductDescription> get(){
				log.debug("Getting subscription details...");
				Optional<ProductDescription> details = billing.getProductDetails();
				log.debug("Got subscription details: {}", details);
				return details;
			}
		}, 2L, TimeUnit.MINUTES);
	}

	public ListenableFuture<Boolean> checkSubscription(final ActivityWithCallbacks context){
		try{

			// With a period id already present the chain starts absent and goes to the or-branch;
			// otherwise it looks up the organization's purchase and drops it if its token is
			// banned, and a remaining purchase is registered and yields true.
			return (ListenableFuture<Boolean>)(purchaseState.getSubscriptionPeriodID2().isPresent()? Optional.<Purchase>absent(): 
				OptionalUtils.filterOptional(billing.findPurchase(purchaseState.getOrganization()), Predicates.compose(Predicates.not(
				Predicates.in(bannedTokens))
				, Purchase.tokenFunction)))
				.transform(new Function<Purchase, ListenableFuture<Boolean>>() {
					@Override
					public ListenableFuture<Boolean> apply(@Nonnull Purchase purchase){
						return Futures.transform(registerSubscription(purchase), Functions.constant(true));
					}
				})
				.or(new Supplier<ListenableFuture<Boolean>>() {
					@Override
					public ListenableFuture<Boolean> get(){
						// If billing still holds any purchase for this organization, for example
						// one with a banned token, the result fails with error code 3 instead of
						// buying again.
						if(Iterables.any(billing.getPurchases(), Purchase.accountPredicate(purchaseState.getOrganization()))){
							return Futures.immediateFailedFuture(new ErrorCodeException(3));
						}

						// Starts a billing purchase; a completed purchase is registered and yields
						// true, an absent one yields false.
						return Futures.transformAsync(billing.purchase(context, purchaseState.getOrganization()), new AsyncFunction<Optional<Purchase>, Boolean>() {
							@Override
							public ListenableFuture<Boolean> apply(Optional<Purchase> purchase) throws Exception {
								if(purchase.isPresent()){
									 return Futures.transform(registerSubscription(purchase.get()), Functions.constant(true));
								} else {
									return Futures.immediateFuture(false);
								}
							}
						});
					}
				});
		} catch(ErrorCodeException e){
			// An ErrorCodeException thrown while building the chain is returned as a failed future
			// rather than thrown.
			return Futures.immediateFailedFuture(e);
		}
	}

	final class SubscriptionCheck extends AbstractSyncAdapter{
		public SubscriptionCheck(){
			super(clientService.getCallbackExecutor());
		}

		@Override
		protected final ListenableFuture<Boolean> doSync(){
			ListenableFuture<Boolean> check;
			if(purchaseState.getSubscriptionPeriodID2().isPresent()){
				check = Futures.immediateFuture(true);
			} else {
				// check if there is local purchase to this account, finish it, otherwise leave as it is unsubscribed
				Optional<Purchase> localPurchase = billing.findPurchase(purchaseState.getOrganization());
				if(localPurchase.isPresent()){
					check = Futures.transform(registerSubscription(localPurchase.get()), Functions.constant(true));
				} else {
					check = Futures.immediateFuture(true);
				}
			}

			return check;
		}

		@Override
		public String toString(){
			// The adapter's display name is the logger's name.
			return log.getName();
		}
	}

	/**
	 * Tokens the server rejected with code 105 or 117; registerSubscription refuses them at once
	 * and checkSubscription filters them out. They live only in memory for this manager's
	 * lifetime.
	 */
	private final Set<String> bannedTokens = ArrayUtils.newHashSet();

	public ListenableFuture<Void> registerSubscription(final Purchase purchase){
		if(bannedTokens.contains(purchase.token)){
			return Futures.immediateFailedFuture(
				new IllegalArgumentException("Purchase " + purchase + " was banned from our server."));
		}

		// Only subscription items are sent; any other item type fails without a request.
		if(purchase.itemType != ItemType.SUBS){
			return Futures.immediateFailedFuture(new IllegalArgumentException("Purchase is not subscription"));
		}

		// compute builds a new request on each call, so the first attempt and every retry each
		// send the purchase json and signature again.
		ValueSupplier<ListenableFuture<Void>> subscribeSupplier = new ValueSupplier<ListenableFuture<Void>>() {
			@Override
			public ListenableFuture<Void> compute(){
				ListenableFuture<SubmitSubscription.Result> result = clientService.getWiperApiConnection()
					.executeRequest(SubmitSubscription.request(purchase.json, purchase.signature));

				return Futures.transform(result, new Function<SubmitSubscription.Result, Void>() {
					@Override
					public Void apply(@Nonnull SubmitSubscription.Result result){
						log.debug("Success");
						UserAccountHolder holder = purchaseState;
						Long periodId = result.getData().getSubscriptionPeriod().id;
						// On success the period id from the response is written into the held
						// account, which is then saved.
						holder.account.setSubscriptionPeriodID(periodId);
						holder.saveAccount2(holder.account);
						return GeneralUtils.nullVoid;
					}
				});
			}
		};

		ListeningScheduledExecutorService scheduler = clientService.getBackgroundExecutor();

		// The inner catch hands the first failure to the retry fallback; the outer catch sees the
		// final failure after retries, bans the token for codes 105 or 117 and passes the same
		// throwable on.
		ListenableFuture<Void> failProcessing = com.google.common.util.concurrent.Futures.catchingAsync(
			com.google.common.util.concurrent.Futures.catchingAsync(subscribeSupplier.compute(), Throwable.class, maxAttemptsFallback(isRetryable, 3, scheduler, subscribeSupplier)), Throwable.class,
			new AsyncFunction<Throwable, Void>() {
				@Override
				public ListenableFuture<Void> apply(Throwable throwable){
					if(WiperApiException.isErrorWithCode(throwable, 105) || WiperApiException.isErrorWithCode(throwable, 117)){
						bannedTokens.add(purchase.token);
					}
					return Futures.immediateFailedFuture(throwable);
				}
			});

		return failProcessing;
	}

	// Reschedules the task after 5 seconds while the failure is retryable and attempts remain
	private static AsyncFunction<Throwable, Void> maxAttemptsFallback(final Predicate<Throwable> retryable, final int maxAttempts,
			final ListeningScheduledExecutorService scheduler, final ValueSupplier<ListenableFuture<Void>> task){
		// One fallback instance serves the whole chain, so attempts counts failures across
		// retries: with maxAttempts 3, the first send fails and attempts becomes 1, then 2, then 3
		// with a retry each time, and the fourth failure makes it 4 and ends the chain, so at most
		// four sends.
		return new AsyncFunction<Throwable, Void>() {
			private int attempts;

			@Override
			public ListenableFuture<Void> apply(Throwable throwable){
				attempts++;
				return retryable.apply(throwable) && attempts <= maxAttempts
					? com.google.common.util.concurrent.Futures.catchingAsync(Futures.dereference(scheduler.schedule(task, 5L, TimeUnit.SECONDS)), Throwable.class, this)
					: Futures.<Void>immediateFailedFuture(throwable);
			}
		};
	}

	private static final Predicate<Throwable> isRetryable = new Predicate<Throwable>() {
		@Override
		public boolean apply(@Nonnull Throwable throwable){
			// Retryable means API error code 119 or any IOException; any other failure ends the
			// retries at once.
			return WiperApiException.isErrorWithCode(throwable, 119) || (throwable instanceof IOException);
		}
	};

}

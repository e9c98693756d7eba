/*
 * Shows what a premium subscription offers, with the default subscription price inserted into an
 * HTML description, and lets the user buy it. A tap on the buy button asks the current session's
 * state holder to check the subscription, logs an initiation event and shows a progress dialog
 * bound to that future. The result is handled through MainThreadExecutor: true logs a subscribed
 * event and closes the screen, while a failure is logged, reported and turned into one of three
 * error messages. fromFilm, read from the launch intent, selects Film or Settings as the origin in
 * both events.
 */
package com.ralvera.android.ui.movie.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.UiUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.android.utils.ErrorCodeException;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.AnalyticsEvents;
import com.ralvera.WiperClient;
import com.ralvera.ProgressDialogFragment;
import com.ralvera.AndroidHelpers;
import com.ralvera.MainThreadExecutor;
import com.ralvera.ViewUtils;
import com.ralvera.OptionalUtils;
import com.ralvera.GeneralUtils;

import javax.annotation.Nonnull;

/**
 * Show what premium subscription gives
 */
public class PremiumDescriptionActivity extends WiperActivity
{
	/**
	 * Extra key built from the fully qualified class name; a true value makes both analytics
	 * events report Film instead of Settings.
	 */
	public static final String FROM_FILM_EXTRA = PremiumDescriptionActivity.class.getName() + ".from_film";

	private boolean fromFilm;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getBoolean yields false for a missing key, and with no extras the field keeps its
			// default false, so Settings is the origin unless the extra is true.
			this.fromFilm = extras.getBoolean(FROM_FILM_EXTRA);
		}

		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_premium_description);

		final String price = UiUtils.getDefaultSubscriptionPrice();
		ViewUtils.findDescriptionView(this, TextView.class).setText(Html.fromHtml(getString(R.string.premium_description_full, price)));

		findViewById(R.id.buy_subscription).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view)
			{
				final WiperClient client = WiperApplication.getInstance().getCurrentSession();
				// Without a session the tap does nothing: no event is tracked and no dialog is
				// shown.
				if (client == null) {
					return;
				}

				final ListenableFuture<Boolean> future = client.stateHolder.checkSubscription(PremiumDescriptionActivity.this);
				trackEvent(AnalyticsEvents.subscriptionInitiated(
						fromFilm ? Properties.SubscriptionInitiatedFrom.Film : Properties.SubscriptionInitiatedFrom.Settings));
				ProgressDialogFragment.showWithResources(PremiumDescriptionActivity.this,
						R.string.please_wait,
						R.string.payment_processing,
						future);

				Futures.addCallback(future, new FutureCallback<Boolean>() {
					@Override
					public void onSuccess(@Nonnull final Boolean subscribed)
					{
						// A false result leaves the activity open with no message and no event.
						if (subscribed) {
							trackEvent(AnalyticsEvents.premiumSubscribed(
									fromFilm ? Properties.SubscriptionInitiatedFrom.Film : Properties.SubscriptionInitiatedFrom.Settings));
							finish();
						}
					}

					@Override
					public void onFailure(final Throwable ex)
					{
						logger.error("Failed to submit payment due to error: {}", GeneralUtils.describeThrowable(ex));

						final Optional<ErrorCodeException> errorCodeException =
								OptionalUtils.ofType(ex, ErrorCodeException.class);
						// The optional holds at most one exception, so this reports it once or not
						// at all.
						for (ErrorCodeException e : errorCodeException.asSet()) {
							e.reportError();
						}

						// Error code 3 shows subscription_exists, 4 shows
						// subscription_unavailable, and any other failure falls back to
						// cant_submit_payment.
						if (ErrorCodeException.isErrorCode(3, ex)) {
							AndroidHelpers.showError(R.string.subscription_exists);
						}
						else if (ErrorCodeException.isErrorCode(4, ex)) {
							AndroidHelpers.showError(R.string.subscription_unavailable);
						}
						else {
							AndroidHelpers.showError(R.string.cant_submit_payment);
						}
					}
				}, MainThreadExecutor.getInstance());
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The up arrow enabled in onCreate closes the activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}

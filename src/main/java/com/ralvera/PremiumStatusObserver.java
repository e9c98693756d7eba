/*
 * Reacts to changes in premium-subscription status. When premium is gained, it posts a notice
 * through the notification service if one is bound. When premium is lost, it stops watching each
 * premium movie in the client's movie store, then posts an expiry notice the same way.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.notification.WiperNotificationService;

import java.util.Iterator;

public final class PremiumStatusObserver implements Observer<Boolean> {

	private final WiperApplication
	app;

	private final WiperClient2
	client;

	public PremiumStatusObserver(WiperApplication app, WiperClient2 client) {
		this.app = app;
		this.client = client;
	}

	@Override
	public final void handleUpdate(Boolean value) {
		final ServiceHolder<WiperNotificationService> holder = WiperApplication.getInstance().notificationService;
		// The value must not be null, because unboxing it in the if would throw.
		if (value) {
			// The fromNullable(...).asSet() loop runs once when a service is bound and not at all
			// otherwise.
			for (WiperNotificationService service : Optional.fromNullable(holder.service.get()).asSet()) {
				service.handleError(app.getResources().getString(R.string.got_premium_subscription),
						app.navigator.intentFactory.mainIntent());
			}
		} else {
			MovieManager movieManager = this.client.getFacade();
			// Loops over a snapshot of the map's values, so the loop does not read the live map
			// while unwatching movies.
			for (Movie movie : ImmutableList.copyOf(movieManager.movieStore.map.values())) {
				if (movie.isPremium()) { movieManager.unwatchMovie(movie.getID().longValue()); }
			}

			for (WiperNotificationService service : Optional.fromNullable(holder.service.get()).asSet()) {
				String text = app.getResources().getString(R.string.your_premium_expired);
				service.handleError(text, app.navigator.intentFactory.mainIntent());
			}
		}
	}

}

/*
 * Supplies the GCM registration token, cached in private shared preferences keyed to the app
 * version code. fetchToken returns the stored token when there is one; otherwise it runs
 * TokenFetcher on the application executor and stores the result. TokenFetcher reuses the
 * instance-ID store's token when it belongs to the current version and is recent enough. Notifying
 * observers first blanks the stored token, so the next fetch requests a new one.
 */
package com.ralvera;

import com.google.android.gms.iid.InstanceID;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.common.base.Suppliers;
import com.ralvera.android.app.WiperApplication;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Supplier;

public class GcmTokenProvider extends ObservableValue<ApiTokenSource> implements ApiTokenSource {
	public final static Logger logger = LoggerFactory.getLogger(GcmTokenProvider.class);

	private static final PlayServicesUtil playServices = PlayServicesUtil.getInstance();

	private final Context                          context;
	private final UserInfo    config;
	private final Supplier<InstanceID> instanceIdSupplier;
	public final  int                    playServicesStatus;

	private final TokenFetcher tokenFetcher = new TokenFetcher();

	public GcmTokenProvider(final Context context, final UserInfo config) {
		this.context = Preconditions.checkNotNull(context);
		this.config = config;
		// Availability is checked once here and stays fixed for the provider's lifetime.
		this.playServicesStatus = checkPlayServices(context);
		final Supplier<InstanceID> supplier = Suppliers
				.compose(new InstanceIdSupplier(), ContextSupplier.create(context));
		// Synchronized so concurrent get calls share one InstanceID lookup.
		instanceIdSupplier = Suppliers.synchronizedSupplier(Checks.checkNotNull(supplier));
	}

	static final class InstanceIdSupplier implements Function<Context, InstanceID> {
		@Override
		public InstanceID apply(@Nonnull Context input) {
			return InstanceID.getInstance(input);
		}
	}

	private int checkPlayServices(Context context) {
		// Starts at 1, so skipping the check or hitting IllegalStateException leaves isAvailable
		// false; only a reported 0 counts as available.
		int status = 1;

		if (!config.skipPlayServicesCheck) {
			try {
				PlayServicesUtil.getInstance();
				status = PlayServicesUtil.getAvailability(context);
			} catch (IllegalStateException e) {
				logger.warn("GooglePlayServicesUtil.isGooglePlayServicesAvailable throwed exception: ", e);
			}
		}

		return status;
	}

	public final boolean isAvailable() {
		return this.playServicesStatus == 0;
	}

	final class TokenFetcher implements Callable<String> {
		/**
		 * Synchronized, so token loads through this fetcher run one at a time.
		 */
		private synchronized String loadToken() throws IOException {
			final InstanceID instance = InstanceID.getInstance(GcmTokenProvider.this.context);
			final String authorizedEntity = "YOUR_GCM_SENDER_ID";
			final String scope = "GCM";
			if (instance == null || !GcmTokenProvider.this.isAvailable()) {
				// Returns "" instead of failing; fetchToken then stores that empty string, and
				// getToken keeps reporting no token.
				return "";
			}
			if (Looper.getMainLooper() == Looper.myLooper()) {
				// The request must not run on the main thread; the IOException fails fetchToken's
				// future.
				throw new IOException("MAIN_THREAD");
			}
			boolean shouldStore = true;
			final long cacheTime = 604800L;
			final String appVersion = InstanceID.store.get("appVersion");
			if (appVersion != null
					&& appVersion.equals(InstanceID.currentVersion)) {
				final String lastTokenTime = InstanceID.store.get("lastToken");
				if (lastTokenTime == null) {
					shouldStore = true;
				} else {
					// lastToken is in seconds; a cached token is reused only if it is at most
					// 604800 seconds (seven days) old, so one from eight days ago triggers a new
					// request.
					if (System.currentTimeMillis() / 1000L - Long.parseLong(lastTokenTime) > cacheTime) {
						shouldStore = true;
					} else {
						shouldStore = false;
					}
				}
			} else {
				shouldStore = true;
			}
			String token = null;
			if (!shouldStore) {
				token = InstanceID.store
						.getToken(instance.instanceId, authorizedEntity,
								scope);
			}
			if (token == null) {
				// The bundle is new and empty, so "ttl" is null and "type" is not "jwt";
				// shouldStore stays true, and a received token is saved.
				final Bundle bundle = new Bundle();
				if (bundle.getString("ttl") == null) {
					shouldStore = true;
				} else {
					shouldStore = false;
				}
				if ("jwt".equals(bundle.getString("type"))) {
					shouldStore = false;
				}

				token = instance.requestToken(authorizedEntity, scope, bundle);

				Log.w("InstanceID", "token received: " + (token != null));

				if (token != null && shouldStore) {
					InstanceID.store
							.saveToken(instance.instanceId, authorizedEntity, scope, token,
							InstanceID.currentVersion);
				}
			}
			return token;
		}

		@Override
		public final String call() throws IOException {
			return loadToken();
		}
	}

	@Override
	public void notifyObservers() {
		// Blanks the stored id before notifying, so observers that fetch again get a fresh
		// request.
		getPreferences().edit().putString(PROPERTY_REG_ID, "").apply();
		super.notifyObservers();
	}

	static void storeToken(final GcmTokenProvider tokenUnit, final String regId) {
		final SharedPreferences prefs = tokenUnit.getPreferences();
		final SharedPreferences.Editor editor = prefs.edit();
		// Saves the version code alongside the token; getToken discards tokens saved under a
		// different version.
		editor.putInt(PROPERTY_APP_VERSION, tokenUnit.config.versionCode);
		editor.putString(PROPERTY_REG_ID, regId);
		editor.apply();
	}

	private SharedPreferences getPreferences() {
		return this.context.getSharedPreferences(this.config.packageName + ".gcm",
				Context.MODE_PRIVATE);
	}

	@Override
	public final ListenableFuture<String> fetchToken() {
		final String regId = getToken();
		final ListenableFuture<String> future;
		if (StringUtils2.isNotEmpty(regId)) {
			logger.debug("We have stored token");
			future = Futures.immediateFuture(regId);
		} else {
			logger.debug("Requesting new GCM token");
			ListenableFuture<String> submit =
					WiperApplication.getInstance().executor.submit(this.tokenFetcher);
			future = Futures.transform(submit, new Function<String, String>() {
				@Override
				public final String apply(final String regId) {
					storeToken(GcmTokenProvider.this, regId);
					return regId;
				}
			});
		}
		return future;
	}

	@Override
	public final String getToken() {
		final SharedPreferences prefs = getPreferences();
		// The MIN_VALUE default means a never-stored preference always mismatches, so getToken
		// returns "".
		final int registeredVersion =
				prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		final int currentVersion = this.config.versionCode;
		final String registrationId;
		if (currentVersion != registeredVersion) {
			logger.debug("Application version changed - reporting no stored GCM ID to refresh one");
			registrationId = "";
		} else {
			// Get registrationId from shared preferences
			registrationId = prefs.getString(PROPERTY_REG_ID, "");
		}
		return registrationId;
	}

	static private final String PROPERTY_APP_VERSION = "app_version";
	static private final String PROPERTY_REG_ID = "gcm_registration_id";
}

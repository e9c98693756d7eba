/*
 * Reacts to a refresh of the instance-ID token by loading the client through the application's
 * client service holder. Once the client has loaded, it notifies the observers of the gcm token
 * provider on the main thread. If loading fails, the error is logged and reported and no observers
 * are notified.
 */
package com.ralvera.android.app.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.ralvera.ErrorReporter;
import com.ralvera.MainThreadExecutor;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.client.service.WiperClientService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperGCMTokenRefreshListener
		extends InstanceIDListenerService
{
	private static final Logger logger = LoggerFactory.getLogger(WiperGCMTokenRefreshListener.class);

	/** Notifies the account observers once the client is available after a token refresh. */
	@Override public final void onTokenRefresh() {
		logger.info("Refreshing gcm token...");

		final WiperApplication application = WiperApplication.getInstance();

		// Observers are notified only after the client has loaded, not directly from
		// onTokenRefresh.
		Futures.addCallback(WiperClientService.loadClient(application.clientService), new FutureCallback() {
			@Override public void onSuccess(Object client) {
				WiperApplication.getInstance().gcmTokenProvider.notifyObservers();
			}

			@Override public void onFailure(Throwable t) {
				logger.error("Failed to get client after GCM token refresh - nobody to notify");
				ErrorReporter.report(t);
			}
		}, MainThreadExecutor.getInstance());
	}
}

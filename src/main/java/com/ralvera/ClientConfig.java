/*
 * Wraps a base client config by copying all of its settings, and always reports a logging error
 * handler as the callback config.
 */
package com.ralvera;

import com.google.common.base.Optional;

public final class ClientConfig extends WiperClientConfig {

	private final Optional<ErrorHandler> errorHandler = Optional.<ErrorHandler> of(new LoggingErrorHandler());

	public ClientConfig(final WiperClientConfig base) {
		// The base's cache implementation passes through Checks.checkInstance against
		// ClientComponent, and getComponent's cast relies on that check.
		super(base.debug,
				base.mobile,
				base.userAgent,
				Checks.checkInstance(ClientComponent.class, base.getCacheImplementation()),
				base.callbackExecutor,
				base.callbackThread,
				base.tokenController,
				base.addressBookImpl,
				base.getConnectivityMonitor(),
				base.localeSupplier,
				base.isoCodeSupplier,
				base.getAttachmentFileResolver());
	}

	public final ClientComponent getComponent() {
		return (ClientComponent) super.getCacheImplementation();
	}

	@Override
	public final Optional<ErrorHandler> getCallbackConfig() {
		return this.errorHandler;
	}

}

package com.ralvera;

import com.google.common.base.Optional;

/**
 * Requires the base store to be a ClientComponent; checkInstance rejects anything else at
 * construction.
 */
public final class ClientConfig extends WiperClientConfig {

	/**
	 * Every config reports errors through a logger; the Optional is never absent.
	 */
	private final Optional<ErrorHandler> errorHandler = Optional.<ErrorHandler> of(new ErrorLogger());

	public ClientConfig(final WiperClientConfig base) {
		super(base.debug,
				base.enabled,
				base.version,
				Checks.checkInstance(ClientComponent.class, base.getStore()),
				base.executor,
				base.mainThread,
				base.accountManager,
				base.settingsManager,
				base.getConnectivityMonitor(),
				base.localeProvider,
				base.tokenSupplier,
				base.getAttachmentStorage());
	}

	public final ClientComponent getComponent() {
		return (ClientComponent) super.getStore();
	}

	@Override
	public final Optional<ErrorHandler> getErrorHandler() {
		return this.errorHandler;
	}

}

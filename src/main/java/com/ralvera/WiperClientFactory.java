/*
 * Creates the session client for an account. The account's connection settings are turned into a
 * client config by ClientConfigFactory, and that config is passed with the account and the
 * application to WiperClient.create.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccount;

import javax.annotation.Nonnull;

public final class WiperClientFactory implements Function<WiperAccount, WiperClient> {

	private final WiperApplication application;
	/**
	 * One config factory per client factory; it reads the application singleton when it is
	 * constructed.
	 */
	private final Function<ConnectionSettings, ClientConfig>
	configFactory = new ClientConfigFactory();

	public WiperClientFactory(WiperApplication application) {
		this.application = application;
	}

	@Override
	public final WiperClient apply(@Nonnull WiperAccount input) {
		return WiperClient.create(input, this.configFactory.apply(WiperClient.settingsOf(input)), this.application);
	}

}

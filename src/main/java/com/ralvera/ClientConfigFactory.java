/*
 * Builds the client config for a set of connection settings. Media directories come from the
 * application's cache, data and external dirs plus the settings. A database connection supplier is
 * made from the cache dir, and both feed the media database module that serves as the cache
 * implementation. The remaining values come from the application singleton, with the main looper's
 * thread as callback thread and AttachmentStorage as file resolver, and the result is wrapped in
 * ClientConfig.
 */
package com.ralvera;

import android.os.Looper;
import com.j256.ormlite.support.ConnectionSource;

import com.ralvera.android.app.WiperApplication;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

public final class ClientConfigFactory implements Function<ConnectionSettings, ClientConfig> {

	/**
	 * Read once, when the factory is constructed.
	 */
	private final WiperApplication
	app = WiperApplication.getInstance();

	public final ClientConfig createConfig(ConnectionSettings settings) {
		CacheDirectories cacheDirs = new MediaDirs(
				app.cacheDir.get(),
				app.dataDir.get(),
				app.externalDir.get(),
				settings);

		WiperApplication application = this.app;
		Supplier<ConnectionSource> connectionSupplier
		= new DatabaseSupplierFactory(application).apply(cacheDirs.getCacheDir());

		MediaDatabaseModule databaseModule = new MediaDatabaseModule(
				cacheDirs,
				connectionSupplier,
				this.app.executor);

		// ClientConfig's constructor checks that the cache implementation given here, the database
		// module, is a ClientComponent.
		WiperClientConfig config = WiperClientConfig.builder()
				.debug(this.app.getConfig().debugMode)
				.mobile(true)
				.userAgent(this.app.getConfig().userAgent)
				.cacheImplementation(databaseModule)
				.callbackExecutor(this.app.getExecutor())
				.callbackThread(Looper.getMainLooper().getThread())
				.tokenController(this.app.gcmTokenProvider)
				.addressBookImpl(this.app.addressBook)
				.connectivityMonitor(this.app.connectivityMonitor)
				.localeSupplier(LocaleLangTagProvider.create(this.app))
				.isoCodeSupplier(this.app.simCountrySupplier)
				.attachmentFileResolver(new AttachmentStorage())
				.build();

		return new ClientConfig(config);
	}

	@Override
	public final ClientConfig apply(ConnectionSettings settings) {
		// Lets the factory act as a Guava Function, which is how WiperClientFactory calls it.
		return createConfig(settings);
	}
}

package com.ralvera;

import android.os.Looper;

import com.ralvera.android.app.WiperApplication;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

/**
 * Builds per-account client configs backed by the application's directories and executor.
 */
public final class ClientConfigFactory implements Function<ConnectionSettings, ClientConfig> {

	private final WiperApplication
	app = WiperApplication.getInstance();

	public final ClientConfig createConfig(ConnectionSettings settings) {
		// The three directory suppliers are read once per config, so each config keeps the paths
		// current at creation.
		CacheDirectories cacheDirs = new MediaDirs(
				app.cacheDir.get(),
				app.dataDir.get(),
				app.externalDir.get(),
				settings);

		WiperApplication application = this.app;
		// The database lives under the cache directory of these settings.
		Supplier<DatabaseConnection> connectionSupplier
		= new DatabaseSupplierFactory(application).createSupplier(cacheDirs.getCacheDir());

		MediaDatabaseModule databaseModule = new MediaDatabaseModule(
				cacheDirs,
				connectionSupplier,
				this.app.executor);

		WiperClientConfig.Builder builder = WiperClientConfig.builder();
		builder.debug = this.app.getConfig().debug;
		builder.store = databaseModule;
		builder.executor = this.app.getExecutor();
		// The main thread is taken from the main looper, whichever thread builds the config.
		builder.mainThread = Looper.getMainLooper().getThread();
		builder.enabled = true;
		builder.version = this.app.getConfig().version;
		builder.accountManager = this.app.accountManager;
		builder.settingsManager = this.app.settingsManager;
		builder.localeProvider = LocaleLangTagProvider.create(this.app);
		builder.tokenSupplier = this.app.tokenSupplier;
		builder.connectivityMonitor = this.app.connectivityMonitor;
		builder.attachmentStorage = new AttachmentStorage();

		// The builder only gathers values; the config is built directly from its fields.
		WiperClientConfig config = new WiperClientConfig(
				builder.debug,
				builder.enabled,
				builder.version,
				builder.store,
				builder.executor,
				builder.mainThread,
				builder.accountManager,
				builder.settingsManager,
				builder.connectivityMonitor,
				builder.localeProvider,
				builder.tokenSupplier,
				builder.attachmentStorage);

		return new ClientConfig(config);
	}

	@Override
	public final ClientConfig apply(ConnectionSettings settings) {
		return createConfig(settings);
	}
}

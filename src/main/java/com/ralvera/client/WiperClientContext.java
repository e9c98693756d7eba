/*
 * Lists what the client's components can ask of a shared context: executors for background work
 * and callbacks, threading and error helpers, the converter and cache, the server connections,
 * server info and time, the sync manager, the event bus, the user profile, and suppliers for
 * database connections and an ISO code. Implementations need not fill every slot. The context
 * inside WiperExtApiClient returns null for the cache, connection controller, XMPP connection,
 * sync manager, event bus and server time supplier, so callers of these getters must be ready for
 * null.
 */
package com.ralvera.client;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.client.cache.Cache;
import com.ralvera.client.cache.CacheLayout;
import com.ralvera.core.connection.AbstractServerInfo;
import com.ralvera.core.connection.AdapterSyncManager;
import com.ralvera.core.connection.AvatarConnection;
import com.ralvera.core.connection.EventBus;
import com.ralvera.core.connection.FileStorageConnection;
import com.ralvera.core.connection.ServerTimeSupplier;
import com.ralvera.core.connection.UserProfile;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperConnectionController;
import com.ralvera.core.connection.XmppConnection;
import com.ralvera.utils.ErrorInterceptor;
import com.ralvera.utils.concurrent.ThreadingAssertion;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.Executor;

/**
 * Root interface that provide access to common interfaces of library.
 */
public interface WiperClientContext {

	ListeningScheduledExecutorService getBackgroundExecutor();

	Executor getCallbackExecutor();

	ThreadingAssertion getThreadingAssertion();

	Converter getConverter();

	Cache getCache();

	CacheLayout getCacheLayout();

	ErrorInterceptor getErrorInterceptor();

	boolean isMobile();

	WiperConnectionController getConnectionController();

	WiperApiConnection getWiperApiConnection();

	AvatarConnection getAvatarConnection();

	FileStorageConnection getFileStorageConnection();

	XmppConnection getXmppConnection();

	AbstractServerInfo getServerInfo();

	AdapterSyncManager getSyncManager();

	EventBus getEventBus();

	ServerTimeSupplier getServerTimeSupplier();

	/** Upper bound of attachment size */
	Optional<Long> getMaxAttachmentSizeMB();

	Supplier<ConnectionSource> getDBConnectionSupplier();

	Supplier<Optional<String>> getIsoCodeSupplier();

	UserProfile getUserProfile();

}

/*
 * Holds the settings a client is built from. Lombok generates the getters, a builder named
 * Builder, and a constructor over every field except callbackConfig, whose initializer keeps it
 * always absent. getConnectivityMonitor and getAttachmentFileResolver replace a null setting with
 * a shared default.
 */
package com.ralvera;

import com.nimbusds.langtag.LangTag;
import com.google.common.base.Supplier;
import com.google.common.base.Optional;

import java.util.concurrent.Executor;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Client settings
 */
@Getter
@lombok.Builder(builderClassName = "Builder")
@AllArgsConstructor
public class WiperClientConfig {
	public final boolean debug;
	public final boolean mobile;
	public final String userAgent;
	private final ClientStore cacheImplementation;
	public final Executor callbackExecutor;
	public final Thread callbackThread;
	public final ApiTokenSource tokenController;
	public final com.ralvera.ContactResolver addressBookImpl;
	private final Optional<ErrorHandler> callbackConfig = Optional.absent();
	private final ConnectivityState connectivityMonitor;
	/**
	 * Locale as a LangTag, while isoCodeSupplier gives an optional code string; ClientImpl reads
	 * both.
	 */
	public final Supplier<LangTag> localeSupplier;
	public final Supplier<Optional<String>> isoCodeSupplier;
	private final AttachmentPathResolver attachmentFileResolver;

	public final ConnectivityState getConnectivityMonitor() {
		// A null monitor becomes the one DummyConnectivityMonitor shared by all configs.
		return connectivityMonitor == null ? DEFAULT_CONNECTIVITY_MONITOR : connectivityMonitor;
	}

	public final AttachmentPathResolver getAttachmentFileResolver() {
		// Likewise, a null resolver gives the shared DefaultAttachmentPathResolver.
		return attachmentFileResolver == null ? DEFAULT_ATTACHMENT_RESOLVER : attachmentFileResolver;
	}
	/** Connectivity monitor used when none is configured */
	private static final ConnectivityState DEFAULT_CONNECTIVITY_MONITOR = new DummyConnectivityMonitor();
	private static final AttachmentPathResolver DEFAULT_ATTACHMENT_RESOLVER = new DefaultAttachmentPathResolver();
}

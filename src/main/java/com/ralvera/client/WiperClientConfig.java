/*
 * Holds the settings a client is built from: two flags, a user-agent string, and the cache,
 * converter, callback executor and thread, token controller, address book and three suppliers
 * (locale, database connection, ISO code) that it hands on. Values are fixed once constructed and
 * read through generated getters. The nested Builder collects them one setter at a time and passes
 * them all to the constructor in build(). WiperExtApiClient.Config reuses the same constructor to
 * copy a base config and add its own fields.
 */
package com.ralvera.client;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.ralvera.client.addressbook.AddressBook;
import com.ralvera.client.cache.Cache;
import com.ralvera.client.push.TokenController;
import com.j256.ormlite.support.ConnectionSource;
import com.nimbusds.langtag.LangTag;

import java.util.concurrent.Executor;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates one public constructor that takes every field in declaration order. build() and
 * WiperExtApiClient.Config call it by position, so reordering or adding fields means updating both
 * calls. Swapping debug and mobile, which are both boolean, would still compile.
 */
@AllArgsConstructor
public class WiperClientConfig {

	@Getter
	private final boolean debug;

	@Getter
	private final boolean mobile;

	@Getter
	private final String userAgent;

	@Getter
	private final Cache cacheImplementation;

	@Getter
	private final Converter converter;

	@Getter
	private final Executor callbackExecutor;

	@Getter
	private final Thread callbackThread;

	@Getter
	private final TokenController tokenController;

	@Getter
	private final AddressBook addressBookImpl;

	@Getter
	private final Supplier<LangTag> localeSupplier;

	@Getter
	private final Supplier<ConnectionSource> DBConnectionSupplier;

	@Getter
	private final Supplier<Optional<String>> isoCodeSupplier;

	/**
	 * Returns a new, empty Builder. Any field left unset stays false or null in the built config.
	 */
	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private boolean debug;
		private boolean mobile;
		private String userAgent;
		private Cache cacheImplementation;
		private Converter converter;
		private Executor callbackExecutor;
		private Thread callbackThread;
		private TokenController tokenController;
		private AddressBook addressBookImpl;
		private Supplier<LangTag> localeSupplier;
		private Supplier<ConnectionSource> DBConnectionSupplier;
		private Supplier<Optional<String>> isoCodeSupplier;

		/**
		 * Package-private, so code outside this package gets a builder only through builder().
		 */
		Builder() {
		}

		/**
		 * Each call creates a new config from the builder's current values. One builder can
		 * therefore produce several configs, and later setter calls do not change configs that
		 * were already built.
		 */
		public WiperClientConfig build() {
			return new WiperClientConfig(debug, mobile, userAgent, cacheImplementation, converter, callbackExecutor,
				callbackThread, tokenController, addressBookImpl, localeSupplier, DBConnectionSupplier,
				isoCodeSupplier);
		}

		/**
		 * Each setter stores its value and returns this so calls can be chained. No setter checks
		 * its argument, so null is accepted and passed on to build().
		 */
		public Builder setAddressBookImpl(AddressBook addressBookImpl) {
			this.addressBookImpl = addressBookImpl;
			return this;
		}

		public Builder setCacheImplementation(Cache cacheImplementation) {
			this.cacheImplementation = cacheImplementation;
			return this;
		}

		public Builder setCallbackExecutor(Executor callbackExecutor) {
			this.callbackExecutor = callbackExecutor;
			return this;
		}

		public Builder setCallbackThread(Thread callbackThread) {
			this.callbackThread = callbackThread;
			return this;
		}

		public Builder setConverter(Converter converter) {
			this.converter = converter;
			return this;
		}

		public Builder setDBConnectionSupplier(Supplier<ConnectionSource> DBConnectionSupplier) {
			this.DBConnectionSupplier = DBConnectionSupplier;
			return this;
		}

		public Builder setDebug(boolean debug) {
			this.debug = debug;
			return this;
		}

		public Builder setIsoCodeSupplier(Supplier<Optional<String>> isoCodeSupplier) {
			this.isoCodeSupplier = isoCodeSupplier;
			return this;
		}

		public Builder setLocaleSupplier(Supplier<LangTag> localeSupplier) {
			this.localeSupplier = localeSupplier;
			return this;
		}

		public Builder setMobile(boolean mobile) {
			this.mobile = mobile;
			return this;
		}

		public Builder setTokenController(TokenController tokenController) {
			this.tokenController = tokenController;
			return this;
		}

		public Builder setUserAgent(String userAgent) {
			this.userAgent = userAgent;
			return this;
		}

		@Override
		public String toString() {
			return "WiperClientConfig.Builder(debug=" + debug + ", mobile=" + mobile + ", userAgent=" + userAgent
				+ ", cacheImplementation=" + cacheImplementation + ", converter=" + converter
				+ ", callbackExecutor=" + callbackExecutor + ", callbackThread=" + callbackThread
				+ ", tokenController=" + tokenController + ", addressBookImpl=" + addressBookImpl
				+ ", localeSupplier=" + localeSupplier + ", DBConnectionSupplier=" + DBConnectionSupplier
				+ ", isoCodeSupplier=" + isoCodeSupplier + ")";
		}
	}
}

/*
 * java.net CookieStore whose live cookies sit in the in-memory store of a fresh CookieManager,
 * while each added cookie is also kept as a PersistentCookie value of a PersistentStore backed by
 * the client store. Lookups read only the in-memory store. add, remove and removeAll update both
 * sides, and restoreValues refills the in-memory store from loaded values. Cookies from the
 * server's own scheme, host and port are filed in memory under the server URI resolved against the
 * cookie's path, while the persisted value keeps the URI the cookie came with.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;

import com.google.common.collect.Ordering;
import com.ralvera.client.cookie.PersistentCookie;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Comparator;
import java.util.List;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Preconditions;

public final class PersistentCookieStore extends PersistentStore<PersistentCookieStore, String, PersistentCookie> implements CookieStore
{
	private final ObservableValue<PersistentCookieStore> observers;
	private final CookieStore delegate;
	private final URI serverUri;
	private final CookieOrdering ordering;

	public PersistentCookieStore(final ClientStore clientStore, final URI serverUri)
	{
		super(clientStore.getCookies());
		this.observers = new ObservableValue<>(this);
		this.ordering = new CookieOrdering();
		this.serverUri = Preconditions.checkNotNull(serverUri);
		this.delegate = Preconditions.checkNotNull(new CookieManager().getCookieStore());
		clientStore.registerListener(this);
	}

	// Cookies of the server's own URI are stored under the cookie's path
	private URI resolveUri(final URI uri, final HttpCookie cookie)
	{
		final URI currentServerUri = this.serverUri;
		// Scheme and host compare null-safe and ports exactly; getPort is -1 when a URI names no
		// port, so a URI without a port never matches one that spells out 443.
		final boolean uriFromServer = uri != null && currentServerUri != null &&
			StringUtils2.equalsSafe(uri.getScheme(), currentServerUri.getScheme()) &&
			StringUtils2.equalsSafe(uri.getHost(), currentServerUri.getHost()) &&
			uri.getPort() == currentServerUri.getPort()
		;
		// Example: the server URI has path /api and a cookie from the same origin has path /app,
		// so the cookie is filed under that origin with path /app; cookies from other origins keep
		// their URI.
		return uriFromServer ? currentServerUri.resolve(cookie.getPath()) : uri;
	}

	@Override
	public final void add(final URI uri, final HttpCookie cookie)
	{
		// The in-memory store gets the resolved URI, while the persisted value keeps the original
		// one, which restoreValues resolves again the same way.
		final URI fixedUri = resolveUri(uri, cookie);
		logger.debug("Cookie is being added. uri = {}, fixed uri = {}, cookie path = {}", uri, fixedUri, cookie.getPath());
		this.delegate.add(fixedUri, cookie);
		this.addValue(new PersistentCookie(uri, cookie));
	}

	@Override
	public final boolean addObserver(final Observer<? super PersistentCookieStore> observer)
	{
		return this.observers.addObserver(observer);
	}

	@Override
	public final void restoreValues(final Iterable<PersistentCookie> values)
	{
		logger.warn("cookies size: {}", CollectionUtils.size(values));
		for (final PersistentCookie cookie : values) {
			final URI uri = cookie.getUri();
			// Values without a URI are not put in memory but still reach super.restoreValues.
			if (uri != null) {
				final HttpCookie httpCookie = cookie.getCookie();
				final URI fixedUri = resolveUri(uri, httpCookie);
				this.delegate.add(fixedUri, httpCookie);
				logger.debug("Cookie successfully restored! Uri: {}", fixedUri);
			}
		}
		super.restoreValues(values);
	}

	@Override
	public final void clear()
	{
		// Clears only the persisted keys, not the in-memory cookies.
		// (KeyedStore.removeKeys takes the given keys out of the store)
		removeKeys(ImmutableList.copyOf(map.keySet()));
	}

	@Override
	public final Ordering<PersistentCookie> ordering()
	{
		// Orders persisted cookies by PersistentCookie.compareTo.
		return Ordering.from(this.ordering);
	}

	@Override
	public final List<HttpCookie> get(final URI uri)
	{
		// Served only by the in-memory store; the persisted values are not consulted.
		return this.delegate.get(uri);
	}

	@Override
	public final List<HttpCookie> getCookies()
	{
		return this.delegate.getCookies();
	}

	@Override
	public final List<URI> getURIs()
	{
		return this.delegate.getURIs();
	}

	@Override
	public final void notifyObservers()
	{
		this.observers.notifyObservers();
	}

	@Override
	public final boolean remove(final URI uri, final HttpCookie cookie)
	{
		final URI fixedUri = resolveUri(uri, cookie);
		// The persisted entry is dropped only when the in-memory store held the cookie under the
		// resolved URI.
		if (this.delegate.remove(fixedUri, cookie))
		{
			// The key is built from the original URI, as in add.
			// (KeyedStore.removeKey takes the key out of the store)
			this.removeKey(PersistentCookie.getCookieKey(uri, cookie));
			return true;
		}
		else return false;
	}

	@Override
	public final boolean removeAll()
	{
		// CookieStore.removeAll reports whether the store changed, and the persisted keys are
		// cleared only then, so an already empty in-memory store leaves them in place.
		if (this.delegate.removeAll())
		{
			this.clear();
			return true;
		}
		else return false;
	}

	@Override
	public final boolean removeObserver(final Observer<? super PersistentCookieStore> observer)
	{
		return this.observers.removeObserver(observer);
	}

	static final class CookieOrdering implements Comparator<PersistentCookie>
	{
		@Override
		public final int compare(final PersistentCookie first, final PersistentCookie second)
		{
			return first.compareTo(second);
		}
	}
}

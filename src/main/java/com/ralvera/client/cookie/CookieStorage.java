/*
 * Acts as HttpClient's CookieStore on top of a persistent list of PersistentCookie entries taken
 * from the cache's cookie store. Incoming cookies are converted to java.net.HttpCookie, filed
 * under an https URI built from domain and path, and stored through put. Outgoing cookies are
 * converted back to HttpClient cookies when read. Entries keep PersistentCookie's own order, and
 * observer calls are handed to an ObservableSupport bound to this storage.
 */
package com.ralvera.client.cookie;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.ralvera.client.cache.Cache;
import com.ralvera.core.storage.PersistentListStorage;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class CookieStorage extends PersistentListStorage<CookieStorage, String, PersistentCookie> implements CookieStore {

	private final CookieSortPredicate		cookieSortPredicate	= new CookieSortPredicate();
	private final ObservableSupport<CookieStorage> observableSupport = new ObservableSupport<>(this);

	public CookieStorage(Cache cache) {
		super(cache.getCookieStore());
		cache.addListener(this);
	}

	@Override
	protected Ordering<PersistentCookie> getOrdering() {
		return Ordering.from(cookieSortPredicate);
	}

	@Override
	public void addCookie(Cookie cookie) {
		// A null cookie is ignored rather than stored.
		if (cookie != null) {
			put(toPersistentCookie(cookie));
		}

	}

	@Override
	public List<Cookie> getCookies() {
		// Lists.transform returns a lazy view, so each element is converted again every time it is
		// accessed.
		return Lists.transform(contentsAsList, new Function<PersistentCookie, Cookie>() {
			@Override
			public Cookie apply(PersistentCookie input) {
				return toApacheCookie(input.getCookie());
			}
		});
	}

	@Override
	public boolean clearExpired(Date date) {
		List<PersistentCookie> cookiesToDelete = Lists.newArrayList();

		// Expiry is judged by each stored HttpCookie's hasExpired. Matches are collected first and
		// removed in one call after the loop.
		for (PersistentCookie persistentCookie : contentsAsList) {
			if (persistentCookie.getCookie().hasExpired()) {
				cookiesToDelete.add(persistentCookie);
			}
		}

		removeItems(cookiesToDelete);
		// True when at least one cookie was removed.
		return !cookiesToDelete.isEmpty();
	}

	@Override
	public void clear() {
		removeItems(contentsAsList);
	}

	@Override
	public void addObserver(Observer<? super CookieStorage> observer) {
		observableSupport.addObserver(observer);
	}

	@Override
	public void notifyObservers() {
		observableSupport.notifyObservers();
	}

	@Override
	public int observersCount() {
		return observableSupport.observersCount();
	}

	@Override
	public void removeObserver(Observer<? super CookieStorage> l) {
		observableSupport.removeObserver(l);
	}

	@Override
	public void removeObservers() {
		observableSupport.removeObservers();
	}

	/**
	 * The stored form of an HttpClient cookie, under the https URI of its domain and path. A
	 * cookie without expiry lasts for the session.
	 */
	private static PersistentCookie toPersistentCookie(Cookie cookie) {
		final HttpCookie httpCookie = new HttpCookie(cookie.getName(), cookie.getValue());
		httpCookie.setDomain(cookie.getDomain());
		httpCookie.setPath(cookie.getPath());
		httpCookie.setSecure(cookie.isSecure());
		httpCookie.setVersion(cookie.getVersion());
		final Date expiry = cookie.getExpiryDate();
		// Turns an absolute expiry into the seconds left, floored at zero. An expiry 90,500 ms
		// ahead gives max age 90, one already past gives 0, and no expiry gives -1, which marks a
		// session cookie.
		httpCookie.setMaxAge(expiry == null ? -1 : Math.max(0, TimeUnit.MILLISECONDS.toSeconds(expiry.getTime() - System.currentTimeMillis())));

		try {
			// A null path is filed as "/". The four-argument URI constructor throws
			// URISyntaxException when the domain and path don't form a valid URI.
			return new PersistentCookie(new URI("https", cookie.getDomain(), cookie.getPath() == null ? "/" : cookie.getPath(), null), httpCookie);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Cookie domain and path form no URI: " + cookie, e);
		}
	}

	/**
	 * A stored cookie as HttpClient reads it. HttpCookie counts its max age from when it was
	 * stored, so one past it is read as expired; HttpCookie gives no creation time, so for the
	 * others the max age counts from now.
	 */
	private static Cookie toApacheCookie(HttpCookie httpCookie) {
		final BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
		cookie.setDomain(httpCookie.getDomain());
		cookie.setPath(httpCookie.getPath());
		cookie.setSecure(httpCookie.getSecure());
		cookie.setVersion(httpCookie.getVersion());
		if (httpCookie.hasExpired()) {
			// The epoch date makes HttpClient see the cookie as expired.
			cookie.setExpiryDate(new Date(0));
		} else if (httpCookie.getMaxAge() >= 0) {
			cookie.setExpiryDate(new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(httpCookie.getMaxAge())));
		}
		return cookie;
	}

	/**
	 * Gives Ordering PersistentCookie's natural order as a Comparator.
	 */
	private static class CookieSortPredicate implements Comparator<PersistentCookie> {

		@Override
		public int compare(PersistentCookie left, PersistentCookie right) {
			return left.compareTo(right);
		}

	}
}

/*
 * Stores an HttpCookie and the URI it belongs to as an ORMLite row in the cookies table, keyed by
 * a string built from the URI and the cookie name. The cookie is wrapped in SerializableCookie so
 * it can be kept in a serialized column. Equality, hashing and ordering all use that key, so two
 * rows for the same URI and cookie name count as one.
 */
package com.ralvera.client.cookie;

import com.ralvera.Identifiable;
import com.ralvera.utils.Try;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

@DatabaseTable(tableName = "cookies")
public class PersistentCookie implements Identifiable<String>, Serializable, Comparable<PersistentCookie>
{
	public static final String COOKIE_FIELD = "cookie";
	public static final String KEY_FIELD = "key";
	public static final String URI_FIELD = "uri";

	private static final long serialVersionUID = 6374381845822046733L;

	@DatabaseField(columnName = KEY_FIELD, id = true)
	private String key;

	@DatabaseField(columnName = COOKIE_FIELD, dataType = DataType.SERIALIZABLE)
	private SerializableCookie serializableCookie;

	@DatabaseField(columnName = URI_FIELD, dataType = DataType.SERIALIZABLE)
	private URI uri;



	/**
	 * No-argument constructor that ORMLite uses to create instances when it loads rows.
	 */
	protected PersistentCookie()
	{
		super();
	}



	public PersistentCookie(URI uri, HttpCookie cookie)
	{
		serializableCookie = new SerializableCookie(cookie);
		this.uri = uri;
		key = getCookieKey(uri, cookie);
	}



	/**
	 * For a URI whose string is u and a cookie named sid, the key is [u]~[sid]; the cookie's
	 * domain and path are not part of it.
	 */
	public static String getCookieKey(URI uri, HttpCookie cookie)
	{
		return "[" + uri.toString() + "]~[" + cookie.getName() + "]";
	}



	private static Try<URI> mockUriFromCookie(final HttpCookie cookie)
	{
		return Try.of(new Callable<URI>()
		{
			@Override
			public final URI call() throws URISyntaxException
			{
				// Used by getUri when no URI is stored: builds an https URI from the cookie's
				// domain and path, using / when the path is null.
				return new URI("https", cookie.getDomain(), cookie.getPath() == null ? "/" : cookie.getPath(), null);
			}
		});
	}



	@Override
	public int compareTo(PersistentCookie obj)
	{
		return key.compareTo(obj.getKey());
	}



	/**
	 * Use key field to compare equality between cookies
	 */
	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof PersistentCookie) ? (compareTo((PersistentCookie)obj) == 0) : super.equals(obj);
	}



	public HttpCookie getCookie()
	{
		return serializableCookie.getCookie();
	}



	@Override
	public String getID()
	{
		return key;
	}



	public String getKey()
	{
		return key;
	}



	public URI getUri()
	{
		if (uri != null)
			return uri;
		else
			return mockUriFromCookie(getCookie()).get();
	}



	/**
	 * Use key field to obtain hash
	 */
	@Override
	public int hashCode()
	{
		return key.hashCode();
	}
}

/*
 * Carries an HttpCookie through Java serialization by writing its fields one by one in writeObject
 * and rebuilding the cookie in readObject. The stream holds no field names, so both hooks must
 * keep the same order: name, value, comment, domain, max age as a Date, path, version and secure
 * flag.
 */
package com.ralvera.client.cookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SerializableCookie implements Serializable
{
	private static final long serialVersionUID = 6374381828722046732L;

	/**
	 * Transient, so default serialization skips it and only the custom hooks carry its contents.
	 */
	private transient HttpCookie cookie;



	public SerializableCookie()
	{
		super();
	}



	public SerializableCookie(HttpCookie cookie)
	{
		this.cookie = cookie;
	}



	/**
	 * Rebuilds the cookie from the fields written by writeObject.
	 */
	private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		final String cookieName = (String) stream.readObject();
		final String cookieValue = (String) stream.readObject();
		final HttpCookie readCookie = new HttpCookie(cookieName, cookieValue);
		readCookie.setComment((String) stream.readObject());
		readCookie.setDomain((String) stream.readObject());
		final Date date = (Date) stream.readObject();
		final long delta = date.getTime();
		// The Date holds the max age in milliseconds: 3600 seconds are written as Date(3600000)
		// and read back as 3600, and -1 is written as -1000 ms and read back as -1.
		final long seconds = TimeUnit.MILLISECONDS.toSeconds(delta);
		readCookie.setMaxAge(seconds);
		readCookie.setPath((String) stream.readObject());
		readCookie.setVersion(stream.readInt());
		readCookie.setSecure(stream.readBoolean());

		this.cookie = readCookie;
	}



	/**
	 * Writes the cookie field by field, since HttpCookie itself is not serializable.
	 */
	private void writeObject(final ObjectOutputStream stream) throws IOException
	{
		final HttpCookie writeCookie = getCookie();

		stream.writeObject(writeCookie.getName());
		stream.writeObject(writeCookie.getValue());
		stream.writeObject(writeCookie.getComment());
		stream.writeObject(writeCookie.getDomain());
		final long maxAgeInSeconds = writeCookie.getMaxAge();
		final long delta = TimeUnit.SECONDS.toMillis(maxAgeInSeconds);
		final Date date = new Date(delta);
		stream.writeObject(date);
		stream.writeObject(writeCookie.getPath());
		stream.writeInt(writeCookie.getVersion());
		stream.writeBoolean(writeCookie.getSecure());
	}



	public HttpCookie getCookie()
	{
		return cookie;
	}
}

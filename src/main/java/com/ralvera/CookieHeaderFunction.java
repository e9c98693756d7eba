/*
 * Formats an HttpCookie as a bare name=value pair, the form used for one Cookie request header
 * value.
 */
package com.ralvera;

import java.net.HttpCookie;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

final class CookieHeaderFunction implements Function<HttpCookie, String> {

	@Override
	public String apply(@Nonnull final HttpCookie cookie) {
		return cookie.getName() + "=" + cookie.getValue();
	}
	
}

/*
 * Declares how to build an Apache AbstractHttpClient from a user agent, a content charset and a
 * secure flag, optionally with a cookie store.
 */
package com.ralvera.utils.http;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.AbstractHttpClient;

public interface ApacheHttpClientFactory {

    AbstractHttpClient create(String userAgent, String charset, CookieStore cookieStore, boolean secure);

    AbstractHttpClient create(String userAgent, String charset, boolean secure);

}

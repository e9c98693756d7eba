/*
 * Builds an Apache HttpClient for a given user agent, content charset and certificate-checking
 * mode.
 */
package com.ralvera.core.connection.wiper.backend.apache;

import org.apache.http.impl.client.AbstractHttpClient;

public interface ApacheHttpClientFactory {

    AbstractHttpClient create(final String userAgent, final String contentCharset, boolean secure);

}

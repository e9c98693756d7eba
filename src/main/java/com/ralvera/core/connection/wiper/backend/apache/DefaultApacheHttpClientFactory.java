/*
 * Builds configured Apache DefaultHttpClient instances. create puts 60-second timeouts,
 * stale-connection checks, redirects, browser-compatible cookies, HTTP/1.1, the charset and the
 * user agent on one parameter set, then attaches a thread-safe connection manager over a scheme
 * registry. The registry maps http to a plain socket factory and https to an SSL factory chosen by
 * the secure flag. When secure is false, the lenient ApacheDummySSLSocketFactory is tried first. A
 * checked key store or SSL setup failure then falls back to the library default rather than
 * reaching the caller.
 */
package com.ralvera.core.connection.wiper.backend.apache;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultApacheHttpClientFactory implements ApacheHttpClientFactory {
    private static final Logger log = LoggerFactory.getLogger(DefaultApacheHttpClientFactory.class);

    /**
     * 60 seconds converted to milliseconds, i.e. 60000. The cast to int is needed because the
     * HttpConnectionParams setters take an int.
     */
    private final static int REQUEST_TIMEOUT_MILLIS = (int)TimeUnit.SECONDS.toMillis(60);

    @Override
    public AbstractHttpClient create(final String userAgent, final String contentCharset, boolean secure) {
        return createBaseHttpClient(userAgent, contentCharset, secure);
    }

    /**
     * Creates a DefaultHttpClient with some custom timeouts.
     *
     * @return The newly initialised http client.
     */
    private static DefaultHttpClient createBaseHttpClient(final String userAgent, final String contentCharset, boolean secure) {
        //Set timeouts and user agent
        final HttpParams params = new BasicHttpParams();
        // The same 60000 ms bounds both establishing a connection and each wait for data on an
        // open socket.
        HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, REQUEST_TIMEOUT_MILLIS);
        // Makes the manager test a pooled connection before reuse, so a request is not sent on a
        // connection the server already closed, at the cost of a short check.
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpClientParams.setRedirecting(params, true);

        HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Both values are passed through from create as given, with no check here.
        HttpProtocolParams.setContentCharset(params, contentCharset);
        HttpProtocolParams.setUserAgent(params, userAgent);

        //Setup multi-threaded connection manager
        final ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, createSchemeRegistry(secure));
        // The manager and the client share one params object, so the settings above apply to every
        // request this client sends.
        DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager, params);
        return httpClient;
    }

    //Registers plain http on port 80 and https on port 443.
    private static SchemeRegistry createSchemeRegistry(boolean secure) {
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        final SocketFactory httpSocketFactory = PlainSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("http", httpSocketFactory, 80));

        // Only the https entry depends on secure. The http entry on port 80 is the same in both
        // modes.
        final SSLSocketFactory sslSocketFactory = createSSLFactory(secure);
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        return schemeRegistry;
    }

    /**
     * Creates an SSLSocketFactory instance.
     * If secure is set, the default one is used,
     * otherwise a lenient one is initialised, falling back to the default one on failure.
     *
     * @return The SSL socket factory.
     */
    private static SSLSocketFactory createSSLFactory(boolean secure) {
        SSLSocketFactory sslFactory;
        if(secure) {
            sslFactory = createSecureSocketFactory();
        } else {
            try {
                sslFactory = createUnsecureSocketFactory();
                // Logged only after construction succeeded, so a failed attempt produces just the
                // fallback warning below.
                log.warn("Connection will accept any certificate! Beware that this is potentially danger!");
            } catch (SocketFactoryCreatingException e) {
                log.warn("Failed to create unsecure socket factory. Fallback to secure socket factory.", e);
                // Because of this fallback, a client requested with secure set to false may still
                // use the default certificate handling.
                sslFactory = createSecureSocketFactory();
            }
        }
        return sslFactory;
    }

    private static SSLSocketFactory createSecureSocketFactory() {
        // Returns the library's default SSL socket factory.
        return SSLSocketFactory.getSocketFactory();
    }

    private static SSLSocketFactory createUnsecureSocketFactory() throws SocketFactoryCreatingException {
        try {
            // A key store of the platform default type, not loaded here, is passed as the trust
            // store.
            final KeyStore trustkeystore = KeyStore.getInstance(KeyStore.getDefaultType());
            return new ApacheDummySSLSocketFactory(trustkeystore);
        } catch (final KeyStoreException e) {
            // Each checked failure from building the key store or the parent factory is wrapped in
            // one type, so createSSLFactory can catch a single exception.
            throw new SocketFactoryCreatingException(e);
        } catch (final UnrecoverableKeyException e) {
            throw new SocketFactoryCreatingException(e);
        } catch (final NoSuchAlgorithmException e) {
            throw new SocketFactoryCreatingException(e);
        } catch (final KeyManagementException e) {
            throw new SocketFactoryCreatingException(e);
        }
    }

    /**
     * Private checked exception that only carries its cause, used within this class to signal the
     * fallback.
     */
    private static class SocketFactoryCreatingException extends Exception {

        private static final long serialVersionUID = 1L;

        SocketFactoryCreatingException(Throwable cause) {
            super(cause);
        }

    }

}

/*
 * Builds DefaultHttpClient instances that share one setup: 60-second connect and read timeouts,
 * stale-connection checks, redirects, browser-compatible cookies, HTTP/1.1, the given charset and
 * user agent, and a thread-safe connection manager. The secure flag only picks the socket factory
 * registered for https. When true, that is the default SSLSocketFactory; otherwise it is
 * ApacheDummySSLSocketFactory, with a fallback to the default factory if that one cannot be built.
 * The cookie-store variant builds the same client and then installs the store.
 */
package com.ralvera.utils.http;

import com.ralvera.core.connection.wiper.backend.apache.ApacheDummySSLSocketFactory;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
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
     * 60 seconds converted to 60000 milliseconds, used for both the connection timeout and the
     * socket read timeout; the cast fits the int-taking HttpConnectionParams setters.
     */
    private static final int REQUEST_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(60);

    @Override
    public AbstractHttpClient create(String userAgent, String charset, boolean secure) {
        return createBaseHttpClient(userAgent, charset, secure);
    }

    @Override
    public AbstractHttpClient create(String userAgent, String charset, CookieStore cookieStore, boolean secure) {
        // Validate.notNull throws NullPointerException for a null store after the client is
        // already built; a non-null store replaces the client's own cookie store.
        DefaultHttpClient result = createBaseHttpClient(userAgent, charset, secure);
        result.setCookieStore(Validate.notNull(cookieStore));
        return result;
    }

    private static DefaultHttpClient createBaseHttpClient(String userAgent, String charset, boolean secure) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(httpParams, REQUEST_TIMEOUT_MILLIS);
        // Makes the connection manager check a pooled connection before reuse, so a connection the
        // server has already closed is not used.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
        HttpClientParams.setRedirecting(httpParams, true);
        HttpClientParams.setCookiePolicy(httpParams, CookiePolicy.BROWSER_COMPATIBILITY);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, charset);
        HttpProtocolParams.setUserAgent(httpParams, userAgent);

        // ThreadSafeClientConnManager pools connections so the returned client can serve requests
        // from several threads at once.
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams,
            createSchemeRegistry(secure));
        return new DefaultHttpClient(connectionManager, httpParams);
    }

    private static SchemeRegistry createSchemeRegistry(boolean secure) {
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        // Plain http on port 80 and https on port 443, with the https socket factory chosen by the
        // secure flag.
        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        supportedSchemes.register(new Scheme("https", createSSLFactory(secure), 443));
        return supportedSchemes;
    }

    private static SSLSocketFactory createSSLFactory(boolean secure) {
        log.debug("Creating ssl socket factory, secured={}", secure);
        SSLSocketFactory factory;
        if (secure) {
            factory = createSecureSocketFactory();
        } else {
            try {
                factory = createUnsecureSocketFactory();
                log.warn("Connection will accept any certificate! Beware that this is potentially danger!");
            } catch (SocketFactoryCreatingException ex) {
                log.debug("Failed to create unsecure socket factory. Fallback to secure socket factory.", ex);
                factory = createSecureSocketFactory();
            }
        }
        return factory;
    }

    private static SSLSocketFactory createSecureSocketFactory() {
        return SSLSocketFactory.getSocketFactory();
    }

    private static SSLSocketFactory createUnsecureSocketFactory() throws SocketFactoryCreatingException {
        try {
            // Builds from a new, unloaded KeyStore of the platform default type.
            return new ApacheDummySSLSocketFactory(KeyStore.getInstance(KeyStore.getDefaultType()));
        } catch (KeyStoreException ex) {
            throw new SocketFactoryCreatingException(ex);
        } catch (UnrecoverableKeyException ex) {
            throw new SocketFactoryCreatingException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new SocketFactoryCreatingException(ex);
        } catch (KeyManagementException ex) {
            throw new SocketFactoryCreatingException(ex);
        }
    }

    /**
     * Checked wrapper used only inside this class to signal that the alternative socket factory
     * could not be built.
     */
    private static class SocketFactoryCreatingException extends Exception {
        private static final long serialVersionUID = 1L;

        SocketFactoryCreatingException(Throwable throwable) {
            super(throwable);
        }
    }

}

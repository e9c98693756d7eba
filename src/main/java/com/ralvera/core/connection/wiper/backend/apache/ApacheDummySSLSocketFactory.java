/*
 * Supplies Apache HttpClient with an SSL socket factory whose sockets come from the JSSE factory
 * of SslContexts.getUnchecked(), not from the context the parent builds around the given trust
 * store. Both createSocket overloads only delegate to that factory.
 */
package com.ralvera.core.connection.wiper.backend.apache;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

import com.ralvera.SslContexts;

public class ApacheDummySSLSocketFactory extends SSLSocketFactory {

    private final javax.net.ssl.SSLSocketFactory factory;

    public ApacheDummySSLSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
                   KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        this.factory = SslContexts.getUnchecked().getSocketFactory();

        // Installs the library's allow-all verifier, so wherever the parent checks host names it
        // accepts any name in the server certificate.
        super.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

}

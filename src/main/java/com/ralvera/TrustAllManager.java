/*
 * X509TrustManager that passes every check, and the accepted-issuer list, straight to the
 * platform's default X509 trust manager. The delegate is looked up once per instance, when the
 * instance is created, from the default TrustManagerFactory. If no such manager can be obtained,
 * construction throws IllegalStateException.
 */
package com.ralvera;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager
{
  private final X509TrustManager delegate = platformTrustManager();

  private static X509TrustManager platformTrustManager()
  {
    try
    {
      final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the JVM's default trust material.
      factory.init((KeyStore) null);
      for (final TrustManager manager : factory.getTrustManagers())
      {
        // The first X509TrustManager in the factory's list is used; any others are ignored.
        if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
      }
    }
    catch (final GeneralSecurityException e)
    {
      throw new IllegalStateException("Could not initialize platform trust manager", e);
    }
    throw new IllegalStateException("No platform X509TrustManager available");
  }

  @Override
  public final void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
  {
    delegate.checkClientTrusted(certs, authType);
  }
  @Override
  public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
  {
    delegate.checkServerTrusted(certs, authType);
  }

  @Override
  public final X509Certificate[] getAcceptedIssuers()
  {
    return delegate.getAcceptedIssuers();
  }
}

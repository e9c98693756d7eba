/*
 * Builds two shared SSLContexts once, when the class loads: a TLS context set up with a
 * TrustAllManager, and the platform default. Both getters return these same instances. If building
 * either one fails with the caught checked exceptions, the failure is logged at debug level and
 * its getter returns null.
 */
package com.ralvera;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SslContexts
{
  private static final Logger log = LoggerFactory.getLogger(SslContexts.class);
  /**
   * Created during class initialization. If TrustAllManager cannot obtain a platform trust
   * manager, its IllegalStateException surfaces as ExceptionInInitializerError and the class
   * cannot be used.
   */
  private static final TrustManager[] trustManagers = new TrustManager[] { new TrustAllManager() };

  /**
   * Static fields initialize in source order, so trustManagers is already set when createUnchecked
   * reads it.
   */
  private static final SSLContext uncheckedContext = createUnchecked();
  private static final SSLContext checkedContext = createChecked();
  //------------------------------------------------------------------------------------------------------------------

  private SslContexts()
  {
    // Blocks instantiation, even through reflection.
    throw Exceptions.unsupported("STUB!");
  }
  //------------------------------------------------------------------------------------------------------------------

  public static SSLContext getUnchecked()
  {
    return uncheckedContext;
  }
  //------------------------------------------------------------------------------------------------------------------

  public static SSLContext getChecked()
  {
    return checkedContext;
  }
  //------------------------------------------------------------------------------------------------------------------
  
  private static SSLContext createUnchecked()
  {
    try
    {
      final SSLContext context = SSLContext.getInstance("TLS");
      final SecureRandom random = new SecureRandom();
      // A null key manager array leaves the choice of key managers to the installed providers, as
      // SSLContext.init defines.
      context.init(null, trustManagers, random);
      return context;
    }
    catch (final NoSuchAlgorithmException e) {
      log.debug("Could not create unchecked SSL Context due to exception", e);
      return null;
    }
    catch (final KeyManagementException e) {
      log.debug("Could not init unchecked SSL Context due to exception", e);
      return null;
    }
  }
  //------------------------------------------------------------------------------------------------------------------

  private static SSLContext createChecked()
  {
    try
    {
      // This is the JVM-wide default context, the same object other code gets from
      // SSLContext.getDefault.
      return SSLContext.getDefault();
    }
    catch (final NoSuchAlgorithmException e)
    {
      log.debug("Could not create checked SSL Context due to exception", e);
      return null;
    }
  }
  //------------------------------------------------------------------------------------------------------------------
}

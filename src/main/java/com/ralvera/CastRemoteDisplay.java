/*
 * Declares the remote-display API: API pairs a client builder with clientKey, and remoteDisplayApi
 * is built on that same key instance. When a client is built, the builder takes the CastDevice and
 * callbacks out of the Options object it is given and passes them to RemoteDisplayClient.
 */
package com.ralvera;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

public final class CastRemoteDisplay
{
  private static final ApiDefinition.ClientKey<RemoteDisplayClient> clientKey = new ApiDefinition.ClientKey();
  private static final ApiDefinition.ClientBuilder<RemoteDisplayClient, Options> clientBuilder = new ApiDefinition.ClientBuilder()
  {
    public final ApiDefinition.Client buildClient(Context paramContext, Looper paramLooper, ClientConfig paramClientConfig, Object paramObject, ApiClient.ConnectionCallbacks paramConnectionCallbacks, ApiClient.ConnectionFailedListener paramConnectionFailedListener)
    {
      // The options arrive untyped, so anything but an Options instance fails this cast with
      // ClassCastException.
      CastRemoteDisplay.Options localOptions = (CastRemoteDisplay.Options)paramObject;
      return new RemoteDisplayClient(paramContext, paramLooper, paramClientConfig, localOptions.castDevice, localOptions.listener, paramConnectionCallbacks, paramConnectionFailedListener);
    }
  };
  public static final ApiDefinition<Options> API = new ApiDefinition("CastRemoteDisplay.API", clientBuilder, clientKey);
  public static final CastRemoteDisplayApi remoteDisplayApi = new RemoteDisplayApiImpl(clientKey);
  
  public static final class Options
  {
    CastDevice castDevice;
    CastRemoteDisplay.RemoteDisplayCallbacks listener;
  }
  
  public static abstract interface RemoteDisplayCallbacks {}
  
  public static abstract interface RemoteDisplayResult
    extends CallResult
  {}
}

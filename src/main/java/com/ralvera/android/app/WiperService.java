package com.ralvera.android.app;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base service that logs each lifecycle callback and then defers to Service; subclasses are
 * registered in the manifest.
 */
@SuppressLint({"Registered"})
public abstract class WiperService
  extends Service
{
  // The logger is named after the runtime subclass, so each service logs under its own name.
  protected final Logger logger = LoggerFactory.getLogger(getClass());
  
  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
    this.logger.debug("onConfigurationChanged({})", paramConfiguration);
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.logger.debug("onCreate()");
  }
  
  public void onDestroy()
  {
    // Logging happens before the superclass call, while the service is still fully alive.
    this.logger.debug("onDestroy()");
    super.onDestroy();
  }
  
  public void onLowMemory()
  {
    this.logger.debug("onLowMemory()");
    super.onLowMemory();
  }
  
  public void onRebind(Intent paramIntent)
  {
    this.logger.debug("onRebind({})", paramIntent);
    super.onRebind(paramIntent);
  }
  
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    this.logger.debug("onStartCommand({}, {}, {})", new Object[] { paramIntent, Integer.valueOf(flags), Integer.valueOf(startId) });
    // Returns the default Service start mode unless a subclass overrides this.
    return super.onStartCommand(paramIntent, flags, startId);
  }
  
  public void onTaskRemoved(Intent paramIntent)
  {
    this.logger.debug("onTaskRemoved({})", paramIntent);
    super.onTaskRemoved(paramIntent);
  }
  
  public void onTrimMemory(int paramInt)
  {
    this.logger.debug("onTrimMemory({})", Integer.valueOf(paramInt));
    super.onTrimMemory(paramInt);
  }
  
  public boolean onUnbind(Intent paramIntent)
  {
    this.logger.debug("onUnbind({})", paramIntent);
    return super.onUnbind(paramIntent);
  }
}

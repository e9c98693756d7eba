/*
 * Base for the app's services: it logs each lifecycle callback at debug level under a logger named
 * for the concrete subclass, then defers to Service's own behaviour. onConfigurationChanged and
 * onCreate call super before logging; the other callbacks log first.
 */
package com.ralvera.android.app;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lint's Registered check is silenced because this class is abstract and cannot itself run as a
 * service.
 */
@SuppressLint({"Registered"})
public abstract class WiperService
  extends Service
{
  // getClass() gives the runtime subclass, so each service logs under its own class name.
  protected final Logger logger = LoggerFactory.getLogger(getClass());
  
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    this.logger.debug("onConfigurationChanged({})", newConfig);
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.logger.debug("onCreate()");
  }
  
  public void onDestroy()
  {
    this.logger.debug("onDestroy()");
    super.onDestroy();
  }
  
  public void onLowMemory()
  {
    this.logger.debug("onLowMemory()");
    super.onLowMemory();
  }
  
  public void onRebind(Intent intent)
  {
    this.logger.debug("onRebind({})", intent);
    super.onRebind(intent);
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    this.logger.debug("onStartCommand({}, {}, {})", new Object[] { intent, Integer.valueOf(flags), Integer.valueOf(startId) });
    // Returns whatever Service decides, so subclasses that do not override this keep the
    // platform's restart behaviour.
    return super.onStartCommand(intent, flags, startId);
  }
  
  public void onTaskRemoved(Intent rootIntent)
  {
    this.logger.debug("onTaskRemoved({})", rootIntent);
    super.onTaskRemoved(rootIntent);
  }
  
  public void onTrimMemory(int level)
  {
    this.logger.debug("onTrimMemory({})", Integer.valueOf(level));
    super.onTrimMemory(level);
  }
  
  public boolean onUnbind(Intent intent)
  {
    this.logger.debug("onUnbind({})", intent);
    return super.onUnbind(intent);
  }
}

package com.ralvera.android.app.gcm;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.common.base.Optional;
import com.ralvera.Releasable;
import com.ralvera.android.app.WiperApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base service for handling Google Cloud Messaging messages.
 */
public abstract class GCMHandlerService extends IntentService {

  private static final Logger LOG = LoggerFactory.getLogger(GCMHandlerService.class);
  /**
   * Shared by all instances because it is static; starts absent.
   */
  private static Optional<Releasable> pushWakeLock = Optional.absent();

  public GCMHandlerService() {
    // The string names the IntentService worker thread.
    super("GCM Handler");
  }

  /**
   * Starts the handler service with the push intent while the application's wake lock is held; the
   * lock of the previous push is released then, and each lock releases itself after its deadline.
   */
  public static void startWithWakeLock(Context context, Intent intent, Class<? extends Service> handler) {
    for (Releasable previous : pushWakeLock.asSet()) {
      previous.release();
    }
    pushWakeLock = Optional.of(WiperApplication.getInstance().wakeLockMaintainer.acquire());
    LOG.debug("Starting {} for push {}", handler.getSimpleName(), intent);
    context.startService(new Intent(intent).setClass(context, handler));
  }

}

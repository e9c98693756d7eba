package com.ralvera.android.app.gcm;

import android.app.IntentService;

import com.google.common.base.Optional;
import com.ralvera.Releasable;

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
  private static Optional<Releasable> busInstance = Optional.absent();

  public GCMHandlerService() {
    // The string names the IntentService worker thread.
    super("GCM Handler");
  }

}

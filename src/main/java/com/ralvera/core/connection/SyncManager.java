/*
 * Starts and stops syncing per resource type, either plainly or by reporting through a
 * SyncStateSource callback.
 */
package com.ralvera.core.connection;

import com.ralvera.SyncStateSource;

public interface SyncManager {

  enum ResourceType {
    WiperApi,
    XmppResume,
    Xmpp, WiperApiWithXmpp
  }

  void startSync(ResourceType resourceType);

  void startSyncWithCallback(ResourceType resourceType, SyncStateSource callback);

  void stopSync(ResourceType resourceType);

  void stopSyncWithCallback(ResourceType resourceType, SyncStateSource callback);
}

/*
 * Three sync states, with two listener shapes for being told of a change.
 */
package com.ralvera.core;

public enum SyncState {
  Synchronized, Synchronizing, Failed;

  public interface Listener {
    void onSyncStateChanged(SyncState newSyncState);
  }

  public interface StateListener {
    void onStateChanged(SyncState state);
  }
}

/*
 * One call that starts a remote-display session on an ApiClient and yields a pending result.
 */
package com.ralvera;

public abstract interface CastRemoteDisplayApi
{
  public abstract PendingCall<CastRemoteDisplay.RemoteDisplayResult> startSession(ApiClient paramApiClient);
}

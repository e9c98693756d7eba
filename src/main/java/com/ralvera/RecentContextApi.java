/*
 * One call that asks for recent context with a request on an ApiClient and yields a pending
 * response.
 */
package com.ralvera;

import com.google.android.gms.appdatasearch.GetRecentContextCall;

public abstract interface RecentContextApi
{
  public abstract PendingCall<GetRecentContextCall.Response> getRecentContext(ApiClient paramApiClient, GetRecentContextCall.Request paramRequest);
}

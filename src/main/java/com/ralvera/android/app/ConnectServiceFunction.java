/*
 * An AsyncFunction that ignores its input and returns the future from WiperClientService.connect
 * for the stored account, so it can follow any earlier future in a chain. Each apply makes a new
 * connect call.
 */
package com.ralvera.android.app;

import com.ralvera.android.client.service.WiperClientService;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.account.WiperAccount;

public final class ConnectServiceFunction
  implements AsyncFunction
{
  final WiperApplication application;
  final WiperAccount account;
  
  public ConnectServiceFunction(WiperApplication application, WiperAccount account)
  {
    this.application = application;
    this.account = account;
  }
  
  public final ListenableFuture apply(Object input)
  {
    return WiperClientService.connect(this.account);
  }
}

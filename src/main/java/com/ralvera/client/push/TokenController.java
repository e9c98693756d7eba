/*
 * Supplies a stored token directly, or a token asynchronously through a future.
 */
package com.ralvera.client.push;

import com.google.common.util.concurrent.ListenableFuture;

public interface TokenController {

    String getStoredToken();

    ListenableFuture<String> getToken();

}

package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * The push token the server sends notifications to: the stored one, or a fetched one.
 */
public interface ApiTokenSource {
    String getToken();

    ListenableFuture<String> fetchToken();
}

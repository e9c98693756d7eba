package com.ralvera;

import com.google.common.base.Function;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Builds HTTP clients that send a fixed User-Agent and use 60 second connect, read and write
 * timeouts.
 */
public final class UserAgentClientFactory implements Function<String, OkHttpClient>
{
  public static OkHttpClient create(final @Nonnull String userAgentString)
  {
    final OkHttpClient client = new OkHttpClient();
    client.setConnectTimeout(60, TimeUnit.SECONDS);
    client.setReadTimeout(60, TimeUnit.SECONDS);
    client.setWriteTimeout(60, TimeUnit.SECONDS);

    // Interceptor is added last, after any interceptors already present on the new client.
    client.interceptors().add(new UserAgentInterceptor(userAgentString));
    return client;
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final OkHttpClient apply(final @Nonnull String userAgentString)
  {
    return create(userAgentString);
  }
}

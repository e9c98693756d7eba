package com.ralvera;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

/**
 * Builds HTTP client builders that send a fixed User-Agent and use 60 second connect, read and
 * write timeouts.
 */
public final class UserAgentClientFactory implements Function <String, HttpClientBuilder>
{
  public static HttpClientBuilder create(final @Nonnull String userAgentString)
  {
    final HttpClientBuilder builder = new HttpClientBuilder();
    builder.connectTimeout(60, TimeUnit.SECONDS);
    builder.readTimeout(60, TimeUnit.SECONDS);
    builder.writeTimeout(60, TimeUnit.SECONDS);

    // Interceptor is added last, after any interceptors already present on the new builder.
    builder.interceptors().add(new UserAgentInterceptor(userAgentString));
    return builder;
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final HttpClientBuilder apply(final @Nonnull String userAgentString)
  {
    return create(userAgentString);
  }
}

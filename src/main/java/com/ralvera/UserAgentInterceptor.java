package com.ralvera;

import java.io.IOException;

/**
 * Replaces any User-Agent header on outgoing requests with the configured value.
 */
public final class UserAgentInterceptor implements HttpInterceptor
{
  private final String userAgent;

  public UserAgentInterceptor(final String userAgentString)
  {
    this.userAgent = userAgentString;
  }

  @Override
  public final HttpResponse intercept(final HttpInterceptorChain chain) throws IOException
  {
    // Removes first so the request ends up with exactly one User-Agent header.
    final HttpRequest newRequest = chain.request()
                                        .newBuilder()
                                        .removeHeader("User-Agent")
                                        .addHeader("User-Agent", userAgent)
                                        .build();
    return chain.proceed(newRequest);
  }
}

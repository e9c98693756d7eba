/*
 * OkHttp interceptor that replaces the User-Agent header of every outgoing request with a fixed
 * value and then continues the chain.
 */
package com.ralvera;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public final class UserAgentInterceptor implements Interceptor
{
  private final String userAgent;

  public UserAgentInterceptor(final String userAgentString)
  {
    this.userAgent = userAgentString;
  }

  @Override
  public final Response intercept(final Chain chain) throws IOException
  {
    // Removing before adding leaves exactly one User-Agent header instead of appending a second.
    final Request newRequest = chain.request()
                                    .newBuilder()
                                    .removeHeader("User-Agent")
                                    .addHeader("User-Agent", userAgent)
                                    .build();
    return chain.proceed(newRequest);
  }
}

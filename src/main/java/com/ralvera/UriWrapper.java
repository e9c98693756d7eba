/*
 * Wraps a Uri so that equality, hashing and text all come from the Uri itself.
 */
package com.ralvera;

import android.net.Uri;

import java.util.Arrays;

public final class UriWrapper
{
  private final Uri uri;
  
  public UriWrapper(Uri uri)
  {
    this.uri = uri;
  }
  
  public final boolean equals(Object other)
  {
    return ((other instanceof UriWrapper)) && (this.uri.equals(((UriWrapper)other).uri));
  }
  
  public final int hashCode()
  {
    // For one element this equals 31 + uri.hashCode(), so equal wrappers hash equally.
    return Arrays.hashCode(new Object[] { this.uri });
  }
  
  public final String toString()
  {
    return this.uri.toString();
  }
}

/*
 * Scoped resource for Closeable values whose release closes them quietly. ofCloseable wraps one
 * already-open instance, so use runs a function on it and then closes it.
 */
package com.ralvera;

import java.io.Closeable;

public abstract class CloseableResource <T extends Closeable> extends ScopedResource<T>
{
  public static <T extends Closeable> CloseableResource<T> ofCloseable(final T closeable)
  {
    return new CloseableResource<T>() {
      @Override
      public final T acquire()
      {
        // Every acquire returns this same instance, so a second use receives the object already
        // released by the first.
        return closeable;
      }

      @Override
      protected final void release(final T resource)
      {
        Closeables.closeQuietly(resource);
      }
    };
  }
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  protected void release(final T resource)
  {
    Closeables.closeQuietly(resource);
  }
}

/*
 * Managed base for Closeable resources that closes them with IOUtils.closeQuietly, so an error on
 * close is swallowed instead of masking the consumer's result.
 */
package com.ralvera.utils.io;

import java.io.Closeable;

import org.apache.commons.io.IOUtils;

public abstract class ManagedCloseable<T extends Closeable> extends Managed<T> {
  public static <T extends Closeable> ManagedCloseable<T> of(final T resource) {
    return new ManagedCloseable<T>() {
      // Returns the same object each time, so once one consume has closed it, later consumes
      // receive the closed resource.
      @Override protected T getResource() {
        return resource;
      }
    };
  }

  @Override protected void closeResource(T resource) {
    IOUtils.closeQuietly(resource);
  }
}

/*
 * Wraps an ORMLite CloseableWrappedIterable so code can iterate it through Managed.consume and
 * have it closed afterward. The iterable is fixed at construction and returned on every call. A
 * SQLException on close is logged instead of thrown, so it never replaces the consumer's result or
 * exception.
 */
package com.ralvera.utils.io;

import com.j256.ormlite.dao.CloseableWrappedIterable;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedCloseableIterable<T, Resource extends CloseableWrappedIterable<T>>
  extends Managed<Resource> {

  private static final Logger log = LoggerFactory.getLogger(ManagedCloseableIterable.class);

  public static <T, R extends CloseableWrappedIterable<T>> ManagedCloseableIterable<T, R> of(R resource) {
    return new ManagedCloseableIterable<T, R>(resource);
  }

  @Override protected void closeResource(Resource resource) {
    try {
      resource.close();
    }
    catch (SQLException e) {
      log.error("Failed to close resource", e);
    }
  }

  private final Resource resource;

  protected ManagedCloseableIterable(Resource resource) {
    this.resource = resource;
  }

  @Override public Resource getResource() {
    return resource;
  }
}

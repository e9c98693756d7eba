/*
 * Wraps an already-open ORMLite CloseableWrappedIterable as a scoped resource, so use runs a
 * function on it and closes it afterwards. A SQLException from close is logged rather than thrown,
 * so use reports only what the function threw.
 */
package com.ralvera;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.j256.ormlite.dao.CloseableWrappedIterable;

public class ResourceHolder <T, Resource extends CloseableWrappedIterable<T>> extends ScopedResource<Resource>
{
  private static final Logger log = LoggerFactory.getLogger(ResourceHolder.class);
  private final Resource resource;
  //------------------------------------------------------------------------------------------------------------------

  private ResourceHolder(final Resource resource)
  {
    this.resource = resource;
  }
  //------------------------------------------------------------------------------------------------------------------

  public static <T, R extends CloseableWrappedIterable<T>> ResourceHolder<T, R> of(final R resource)
  {
    return new ResourceHolder<T, R>(resource);
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final Resource acquire()
  {
    // Returns the same object on every call; after the first use it has been closed.
    return resource;
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  protected final void release(final Resource resource)
  {
    try
    {
      resource.close();
    }
    catch (final SQLException e)
    {
      // Swallowed so that the finally block in use cannot replace an exception thrown by the
      // function.
      log.error("Failed to close resource", e);
    }
  }
  //------------------------------------------------------------------------------------------------------------------
}

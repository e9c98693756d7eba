/*
 * Object pool contract and a fixed-size stack implementation. ArrayPool hands back the most
 * recently released object, or null when empty, and keeps at most 30. release refuses an object
 * already held, compared by identity. The pool's state is unsynchronized, so callers sharing one
 * pool across threads must coordinate access.
 */
package com.ralvera;

public final class Pools
{
  public interface Pool <T>
  {
    T acquire();
    boolean release(final T obj);
  }

  public static final class ArrayPool <T> implements Pool<T>
  {
    private int size;
    /**
     * Capacity is 30: after 30 releases with no acquire, the 31st release returns false.
     */
    private final Object[] items = new Object[30];

    @SuppressWarnings("unchecked")
    @Override
    public final T acquire()
    {
      final T result;
      if (size > 0)
      {
        final int last = size - 1;
        result = (T) items[last];
        // Clearing the slot drops the pool's reference to the handed-out object.
        items[last] = null;
        --size;
      }
      else
      {
        result = null;
      }

      return result;
    }
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public final boolean release(final T obj)
    {
      boolean alreadyInPool = false;

      // Linear identity scan over the held items; equals is not consulted.
      for (int i = 0; i < size; i++)
      if (items[i] == obj)
      {
        alreadyInPool = true;
        break;
      }

      if (alreadyInPool)
      {
        throw new IllegalStateException("Already in the pool!");
      }
      else
      if (size < items.length)
      {
        items[size] = obj;
        ++size;
        return true;
      }

      // The pool is full, so obj stays with the caller.
      return false;
    }
  }
}

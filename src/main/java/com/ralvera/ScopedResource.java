/*
 * Runs a function on a resource between acquire and release; subclasses define both.
 */
package com.ralvera;

public abstract class ScopedResource <I>
{
  public abstract I acquire();
  //------------------------------------------------------------------------------------------------------------------
  
  public final <O, Ex extends Exception> O use(final ThrowingFunction<? super I, ? extends O, ? extends Ex> function) throws Ex
  {
    // Declared outside the try so the finally block can see whether acquire returned.
    I resource = null;
    
    try
    {
      // Acquired inside the try: if acquire throws, resource stays null and release is skipped.
      resource = acquire();
      return function.apply(resource);
    }
    finally
    {
      // A null from acquire is still passed to the function, but release is not called for it.
      if (resource != null)
      {
        release(resource);
      }
    }
  }
  //------------------------------------------------------------------------------------------------------------------
  
  protected abstract void release(final I resource);
}

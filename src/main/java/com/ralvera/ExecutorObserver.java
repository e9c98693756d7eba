/*
 * Observer that moves each update onto an executor. handleUpdate wraps the context in a task and
 * returns, and the subclass's handle runs later on whatever thread the executor uses.
 */
package com.ralvera;

import java.util.concurrent.Executor;
import com.ralvera.utils.observers.Observer;

public abstract class ExecutorObserver <T> implements Observer<T>
{
  private final Executor executor;

  //------------------------------------------------------------------------------------------------------------------
  public ExecutorObserver(final Executor executor)
  {
    this.executor = executor;
  }
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public final void handleUpdate(final T context)
  {
    // Each update becomes its own task, so the order handle sees follows the executor's
    // scheduling, not necessarily arrival order.
    this.executor.execute(new Runnable() {
      @Override
      public final void run()
      {
        ExecutorObserver.this.handle(context);
      }
    });
  }
  //------------------------------------------------------------------------------------------------------------------
  
  public abstract void handle(final T context);
}

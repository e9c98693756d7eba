/*
 * Keeps the registered observers and delivers a context to each of them. Observers live in a
 * CopyOnWriteArraySet, so registering one twice has no effect. dispatch walks a snapshot, so
 * observers added or removed during a pass take effect on the next one.
 */
package com.ralvera;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Preconditions;

public abstract class ObservableBase <T> implements Observable<T>
{
  private static final Logger log = Loggers.getLogger("OBS", Markers.observable);
  private static final ThreadLocal<Integer> threadDepth = new ThreadLocal<Integer>() {
    @Override protected final Integer initialValue() {return 0;}
  };
  
  /**
   * Copy-on-write set: each add or remove copies the backing array, while iteration takes no lock.
   */
  private final Set<Observer<? super T>> observers = new CopyOnWriteArraySet<Observer<? super T>>();
  
  @Override
  public boolean addObserver(final Observer<? super T> observer)
  {
    // Null is rejected with NullPointerException. Returns false when an equal observer is already
    // registered.
    return observers.add(Preconditions.checkNotNull(observer));
  }
  //------------------------------------------------------------------------------------------------------------------
  
  public final void dispatch(final T context)
  {
    for (final Observer<? super T> observer : observers)
    {
      // There is no catch here, so an exception from one observer skips the rest of this pass and
      // reaches the caller.
      observer.handleUpdate(context);  
    }
  }
  //------------------------------------------------------------------------------------------------------------------
  
  public void clearObservers()
  {
    observers.clear();
  }
  //------------------------------------------------------------------------------------------------------------------
  
  public int observerCount()
  {
    return observers.size();
  }
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public boolean removeObserver(final Observer<? super T> observer)
  {
    // Null is rejected with NullPointerException. Returns false when the observer was not
    // registered.
    return observers.remove(Preconditions.checkNotNull(observer));
  }
}

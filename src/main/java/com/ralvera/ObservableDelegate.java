/*
 * Observable whose value is another observable, or itself, and which also observes sources of U.
 * Any update from a source is treated only as a signal: the context is dropped and this object's
 * observers receive its value. The overrides mostly pass through to ObservableValue.
 * NotificationBouncer and DelayedObservable change the timing by overriding handleUpdate or
 * notifyObservers.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;

public class ObservableDelegate<T extends Observable<T>, U> extends ObservableValue<T> implements Observer<U>
{
  /**
   * Leaves the value as this object, through ObservableValue's no-arg constructor.
   */
  protected ObservableDelegate()
  {
    super();
  }
  //------------------------------------------------------------------------------------------------------------------

  public ObservableDelegate(final T delegate)
  {
    super(delegate);
  }
  //------------------------------------------------------------------------------------------------------------------

  public final ObservableDelegate<T, U> observe(final Observable<? extends U> source)
  {
    // Registers this object as an observer of source and returns this for chaining.
    source.addObserver(this);
    return this;
  }
  //------------------------------------------------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  @Override
  public void handleUpdate(final U context)
  {
    // The context is ignored and the notification carries getValue() instead, so subclasses that
    // override notifyObservers also change what happens here.
    notifyObservers();
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean addObserver(Observer<? super T> observer)
  {
    return super.addObserver(observer);
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void clearObservers()
  {
    super.clearObservers();
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final int observerCount()
  {
    return super.observerCount();
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public void notifyObservers()
  {
    // Reaches ObservableValue.notifyObservers, which dispatches getValue() synchronously on the
    // calling thread.
    super.notifyObservers();
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean removeObserver(Observer<? super T> observer)
  {
    return super.removeObserver(observer);
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "ObservableDelegate.of(" + getValue() + ")";
  }
  //------------------------------------------------------------------------------------------------------------------
}

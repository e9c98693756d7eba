/*
 * Observable that holds one fixed value and hands it to every observer each time notifyObservers
 * runs. The no-arg constructor makes the object its own value, for subclasses that are themselves
 * the payload; the other constructor requires a non-null value. The static factories build either
 * a plain value holder or an ObservableDelegate around another observable.
 */
package com.ralvera;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Preconditions;

public class ObservableValue<T> extends ObservableBase<T> implements Observable<T>
{
  private final T value;
  private static final Logger log = LoggerFactory.getLogger(ObservableValue.class);

  //------------------------------------------------------------------------------------------------------------------
  @SuppressWarnings("unchecked")
  public ObservableValue()
  {
    // Unchecked cast: T must be a type this object really has, or callers of getValue get a
    // ClassCastException where they use the result.
    this.value = (T) this;
  }
  //------------------------------------------------------------------------------------------------------------------

  public ObservableValue (final T value)
  {
    // Null is refused here; a self-valued instance needs the no-arg constructor.
    this.value = Preconditions.checkNotNull(value);
  }
  //------------------------------------------------------------------------------------------------------------------

  public static<T extends Observable<T>,U> ObservableDelegate<T, U> delegate (final T delegate)
  {
    // The returned delegate holds the given observable as its value, and U is left to the caller's
    // type inference.
    return new ObservableDelegate<T, U>(delegate);
  }
  //------------------------------------------------------------------------------------------------------------------
  
  public static<T> ObservableValue<T> of (final T value)
  {
    return new ObservableValue<T>(value);
  }
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public boolean addObserver(final Observer<? super T> observer)
  {
    return super.addObserver(observer);
  }
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public void clearObservers()
  {
    super.clearObservers();
  }
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public int observerCount()
  {
    return super.observerCount();
  }
  //------------------------------------------------------------------------------------------------------------------

  public T getValue()
  {
    return value;
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public void notifyObservers()
  {
    // There is no change check, so two calls deliver the same value twice.
    dispatch(getValue());
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean removeObserver(final Observer<? super T> observer)
  {
    return super.removeObserver(observer);
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    // For a self-valued instance the value is not printed, since its toString would call this
    // method again without end. ObservableValue.of("x") prints "ObservableValue.of(x)".
    return (value == this)
      ? this.getClass().getSimpleName() + "()"
      : this.getClass().getSimpleName() + ".of(" + value + ")";
  }
  //------------------------------------------------------------------------------------------------------------------
}

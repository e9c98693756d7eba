/*
 * Observer that forwards every update unchanged to a delegate, which getDelegate returns later;
 * Validate.notNull rejects a null delegate at construction.
 */
package com.ralvera.utils.observers;

import org.apache.commons.lang3.Validate;

public class ObserverProxy<T extends Observable<T>, U extends Observer<T>> implements Observer<T> {
  private final U delegate;

  public ObserverProxy(U delegate) {
    this.delegate = Validate.notNull(delegate);
  }

  @Override public void handleUpdate(final T updatedObject) {
    delegate.handleUpdate(updatedObject);
  }

  public U getDelegate() { return delegate; }
}

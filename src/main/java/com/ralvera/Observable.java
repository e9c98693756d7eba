/*
 * Contract for something observers can register with and that pushes a notification to them on
 * request.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;

public interface Observable <T>
{
  boolean removeObserver(final Observer<? super T> observer);
  void notifyObservers();
  boolean addObserver(final Observer<? super T> observer);
}

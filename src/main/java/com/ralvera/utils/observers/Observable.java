/*
 * Contract for something that keeps registered observers, can drop one or all of them, and
 * notifies them on demand.
 */
package com.ralvera.utils.observers;

public interface Observable<T> {
  void addObserver(Observer<? super T> observer);
  void removeObserver(Observer<? super T> observer);
  void removeObservers();
  void notifyObservers();
  int observersCount();
}

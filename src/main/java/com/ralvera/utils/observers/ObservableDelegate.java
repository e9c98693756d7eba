package com.ralvera.utils.observers;

/**
 * Observes sources of type U and, on any update from them, notifies its own observers with the
 * observed object it was made for.
 */
public class ObservableDelegate<T, U> implements Observable<T>, Observer<U> {
  private final ObservableSupport<T> support;

  public ObservableDelegate(T observed) {
    this.support = ObservableSupport.of(observed);
  }

  @Override public void handleUpdate(U updatedObject) {
    notifyObservers();
  }

  @Override public void addObserver(Observer<? super T> observer) {
    support.addObserver(observer);
  }

  @Override public void removeObserver(Observer<? super T> observer) {
    support.removeObserver(observer);
  }

  @Override public void removeObservers() {
    support.removeObservers();
  }

  @Override public void notifyObservers() {
    support.notifyObservers();
  }

  @Override public int observersCount() {
    return support.observersCount();
  }
}

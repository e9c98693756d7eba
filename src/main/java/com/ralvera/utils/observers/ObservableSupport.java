package com.ralvera.utils.observers;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the observers of one observed object and notifies them with it, or with a given update.
 */
public class ObservableSupport<T> implements Observable<T>, Observer<T> {
  private final Set<Observer<? super T>> observers = new CopyOnWriteArraySet<Observer<? super T>>();
  private final T observed;

  public static <T> ObservableSupport<T> of(T observed) {
    return new ObservableSupport<T>(observed);
  }

  public ObservableSupport() {
    this(null);
  }

  public ObservableSupport(T observed) {
    this.observed = observed;
  }

  protected T getObserved() {
    return observed;
  }

  @Override public void addObserver(Observer<? super T> observer) {
    observers.add(observer);
  }

  @Override public void removeObserver(Observer<? super T> observer) {
    observers.remove(observer);
  }

  @Override public void removeObservers() {
    observers.clear();
  }

  @Override public int observersCount() {
    return observers.size();
  }

  @Override public void notifyObservers() {
    notifyObservers(getObserved());
  }

  public void notifyObservers(T updatedObject) {
    for (Observer<? super T> observer : observers) {
      observer.handleUpdate(updatedObject);
    }
  }

  @Override public void handleUpdate(T updatedObject) {
    notifyObservers(updatedObject);
  }
}

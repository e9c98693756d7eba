package com.ralvera.utils.observers;

import com.google.common.base.Predicate;

/**
 * Waits for the next update that satisfies the condition; other updates are ignored.
 */
class ConditionalUpdateAwaitingObserver<T extends Observable<T>> extends UpdateAwaitingObserver<T> {
  private final Predicate<T> condition;

  ConditionalUpdateAwaitingObserver(Observable<T> observable, Predicate<T> condition) {
    super(observable);
    this.condition = condition;
  }

  @Override protected void handleUpdate(final T updatedObject) {
    if (condition.apply(updatedObject)) {
      super.handleUpdate(updatedObject);
    }
  }
}

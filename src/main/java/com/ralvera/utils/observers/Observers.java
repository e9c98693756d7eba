/*
 * Static helpers for observers: two factories return an object that exposes an observable's next
 * update as a future, and transform adapts an observer of one type to updates of another.
 */
package com.ralvera.utils.observers;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.ralvera.utils.CodeStyle;

public final class Observers {
  private Observers() {
    CodeStyle.stub();
  }

  /**
   * Registration happens in the UpdateAwaitingObserver constructor, so the observer is live as
   * soon as this returns.
   */
  public static <T extends Observable<T>> UpdateAwaitingObserver<T> awaitForNextUpdate(Observable<T> observable) {
    return new UpdateAwaitingObserver<T>(observable);
  }

  public static <T extends Observable<T>> UpdateAwaitingObserver<T> awaitForNextUpdateWithCondition(Observable<T> observable,
                                                                                                    Predicate<T> condition) {
    return new ConditionalUpdateAwaitingObserver<T>(observable, condition);
  }

  public static <I, O> Observer<I> transform(final Observer<O> observer, final Function<? super I, ? extends O> transformation) {
    return new Observer<I>() {
      @Override public void handleUpdate(I updatedObject) {
        // Each update is mapped through the function first; if the function throws, the update
        // never reaches the observer.
        observer.handleUpdate(transformation.apply(updatedObject));
      }
    };
  }
}

/*
 * Forwards an update through the inherited ForwardingObserver handling only when the predicate
 * accepts its context. Rejected updates are dropped without notice.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.base.Preconditions;

public final class FilteredObservable <T extends Observable<T>> extends ForwardingObserver<T>
{
  private final Predicate<T> predicate;

  //------------------------------------------------------------------------------------------------------------------
  public FilteredObservable(final Observable<T> source, final Predicate<T> predicate)
  {
    super(source);
    // A null predicate fails here with NullPointerException instead of on the first update.
    this.predicate = Preconditions.checkNotNull(predicate);
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void handleUpdate(final T context)
  {
    if (predicate.apply(context))
    {
      super.handleUpdate(context);
    }
  }
}

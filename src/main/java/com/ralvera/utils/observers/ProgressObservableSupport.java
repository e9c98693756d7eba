/*
 * Keeps progress observers in a set and calls each one with the progress and total values when
 * notifyProgress runs.
 */
package com.ralvera.utils.observers;

import com.google.common.collect.Sets;

import java.util.Set;

public class ProgressObservableSupport implements ProgressObservable {
  /**
   * A copy-on-write set lets notifyProgress iterate a snapshot, so observers added or removed
   * during a notification do not disturb the loop; adding a duplicate returns false.
   */
  private final Set<ProgressObserver> progressObservers = Sets.newCopyOnWriteArraySet();

  @Override public boolean addProgressObserver(ProgressObserver listener) {
    return progressObservers.add(listener);
  }

  @Override public boolean removeProgressObserver(ProgressObserver listener) {
    return progressObservers.remove(listener);
  }

  public void notifyProgress(final long progress, final long total) {
    for (ProgressObserver listener : progressObservers) {
      listener.onProgressUpdate(progress, total);
    }
  }

  protected Set<ProgressObserver> getProgressObservers() {
    return progressObservers;
  }
}

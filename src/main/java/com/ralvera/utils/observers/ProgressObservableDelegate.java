/*
 * Relays progress: as a ProgressObserver it receives updates and passes each one on to its own
 * registered observers.
 */
package com.ralvera.utils.observers;

public class ProgressObservableDelegate
  extends ProgressObservableSupport
  implements ProgressObserver {

  @Override public void onProgressUpdate(final long currentProgress, final long finishValue) {
    notifyProgress(currentProgress, finishValue);
  }
}

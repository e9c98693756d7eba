/*
 * Callback that receives the current progress value and the value that marks completion.
 */
package com.ralvera.utils.observers;

public interface ProgressObserver {
  void onProgressUpdate(long currentProgress, long finishValue);
}

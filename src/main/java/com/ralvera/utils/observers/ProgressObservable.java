/*
 * Contract for registering and unregistering progress observers.
 */
package com.ralvera.utils.observers;

public interface ProgressObservable {
  boolean addProgressObserver(ProgressObserver observer);
  boolean removeProgressObserver(ProgressObserver observer);
}

/*
 * Callback that receives the changed object when an observable notifies.
 */
package com.ralvera.utils.observers;

public interface Observer<T> {
  void handleUpdate(T updatedObject);
}

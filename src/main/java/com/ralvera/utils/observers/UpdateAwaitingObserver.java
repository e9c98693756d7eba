package com.ralvera.utils.observers;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Executor;

import org.apache.commons.lang3.Validate;

/**
* Waits for the next update of an observable and exposes it through a future handle.
* <p/>
* Note: Method {@link #cancel()} must be invoked if no update is awaited anymore -
* otherwise the observer stays registered in the observers list.
*/
public class UpdateAwaitingObserver<T extends Observable<T>> {
  /**
   * Completed at most once; later set calls are ignored once it is done or cancelled.
   */
  private final SettableFuture<T> updateHappened = SettableFuture.create();
  private final UpdateObserver updateObserver = new UpdateObserver();
  @SuppressWarnings("all")
  private final Observable<T> observable;

  public UpdateAwaitingObserver(Observable<T> observable) {
    this.observable = Validate.notNull(observable);

    // Registers itself during construction, so an update may arrive before the caller gets the
    // handle.
    observable.addObserver(updateObserver);
  }

  public ListenableFuture<T> getHandle() { return updateHappened; }

  protected void handleUpdate(final T updatedObject) {
    updateHappened.set(updatedObject);

    // Do not prevent deallocation on this observer.
    // And it reduces chance to receive same notification twice.
    updatedObject.removeObserver(updateObserver);
  }

  /**
  * Must be called to stop waiting and unregister the observer.
  */
  public void cancel() {
    // Cancels without interrupting; if the handle is already complete this does nothing, but the
    // observer is still removed.
    updateHappened.cancel(false);
    observable.removeObserver(updateObserver);
  }

  /**
   * The listener runs on the executor once the handle completes, whether by update or by cancel.
   */
  public void addListener(final Runnable listener, final Executor executor) { getHandle().addListener(listener, executor); }

  private class UpdateObserver implements Observer<T> {
    @Override public void handleUpdate(final T updatedObject) {
      UpdateAwaitingObserver.this.handleUpdate(updatedObject);
    }
  }
}

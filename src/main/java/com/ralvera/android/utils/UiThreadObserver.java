/*
 * Observer that moves updates onto the main thread. handleUpdate can be called from any thread: it
 * wraps the object in a task and posts the task to MainThreadExecutor, and the task then calls the
 * subclass's onUpdate. onUpdate therefore runs after handleUpdate returns, not during it.
 */
package com.ralvera.android.utils;

import com.ralvera.utils.observers.Observer;
import com.ralvera.MainThreadExecutor;

public abstract class UiThreadObserver<T> implements Observer<T> {
    private class HandleUpdateTask implements Runnable {
        private final T updatedObject;

        @Override
        public void run() {
            onUpdate(updatedObject);
        }


        public HandleUpdateTask(T updatedObject) {
            this.updatedObject = updatedObject;
        }
    }


    @Override
    public void handleUpdate(T updatedObject) {
        MainThreadExecutor.getInstance().execute(new HandleUpdateTask(updatedObject));
    }


    protected abstract void onUpdate(T updatedObject);
}

/*
 * Disables a button while a future runs and re-enables it on the main-thread executor once the
 * future completes, whether it succeeds or fails.
 */
package com.ralvera;

import android.widget.Button;

import java.lang.ref.WeakReference;
import com.google.common.util.concurrent.ListenableFuture;

/** Null safe task to re-enable button after UI task completes */
public final class ButtonReEnabler implements Runnable {
    private final WeakReference<Button> buttonRef;

    private ButtonReEnabler(Button button) {
        // The button is disabled before the listener is attached, so an already finished future
        // still re-enables it promptly.
        button.setEnabled(false);
        // The weak reference lets the button be collected while the future is pending; run then
        // does nothing.
        this.buttonRef = new WeakReference<Button>(button);
    }

    @Override
    public final void run() {
        final Button button = this.buttonRef.get();
        if (button != null) {
            button.setEnabled(true);
        }
        // After one run the reference is empty, so any later run leaves the button alone.
        this.buttonRef.clear();
    }

    public static <T> ListenableFuture<T> disableUntilDone(Button button, ListenableFuture<T> future) {
        future.addListener(new ButtonReEnabler(button), MainThreadExecutor.getInstance());
        return future;
    }
}

/*
 * Forwards delivered Progress values to a weakly held TurboSpinner as floats, resetting it to 0 at
 * creation. Once the spinner is collected, updates are dropped.
 */
package com.ralvera;

import com.ralvera.android.ui.chat.cell.TurboSpinner;

import java.lang.ref.WeakReference;

public final class SpinnerUpdater extends ValueListener {
    private final WeakReference<TurboSpinner> spinnerRef;

    public SpinnerUpdater(TurboSpinner spinner) {
        this.spinnerRef = new WeakReference<>(spinner);

        spinner.setProgress(0);
    }

    @Override
    public void deliver(Object value) {
        Progress progress = (Progress) value;
        TurboSpinner spinner = spinnerRef.get();
        float newValue = (float) progress.getValue();

        if (spinner != null) {
            spinner.setProgress(newValue);
        }
    }
}

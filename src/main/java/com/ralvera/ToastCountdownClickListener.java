/*
 * Counts taps on a preference and, on the sixth, resets the count and calls onConfirmed; earlier
 * taps show a toast with the taps still needed. Only one countdown toast is kept: each new one
 * cancels the last, and confirming cancels the one showing.
 */
package com.ralvera;

import android.content.Context;
import android.preference.Preference;
import android.widget.Toast;

import com.google.common.base.Supplier;

import java.util.concurrent.atomic.AtomicReference;

public abstract class ToastCountdownClickListener implements Preference.OnPreferenceClickListener {
    private final Supplier<Context> contextProvider;
    private final AtomicReference<Toast> pendingToast = new AtomicReference<>();

    /**
     * Taps needed to confirm.
     */
    private final int requiredClicks = 6;

    /**
     * Grows by one per tap and is reset to zero only when confirmed.
     */
    private int clickCount;


    public ToastCountdownClickListener(final Supplier<Context> provider) {
        this.contextProvider = provider;
    }

    public abstract void onConfirmed();

    public void onClicked(final Preference preference, final int totalClickCount) {
        // Taps one to five show "5 to go..." down to "1 to go..."; the sixth resets the count and
        // calls onConfirmed.
        if (totalClickCount >= requiredClicks) {
            clickCount = 0;
            final Toast toast = pendingToast.getAndSet(null);
            if (toast != null) {
                toast.cancel();
            }
            onConfirmed();
        } else {
            // The subtraction runs before the concatenation, so after two taps this is 6 - 2 = 4,
            // giving "4 to go...".
            String message = requiredClicks - totalClickCount + " to go...";
            showToast(message);
        }
    }

    public final void showToast(final String message) {
        final Toast toast = Toast.makeText(contextProvider.get(), message, Toast.LENGTH_SHORT);
        // Swapping in the new toast and cancelling the previous one keeps messages from piling up
        // on fast taps.
        final Toast current = pendingToast.getAndSet(toast);
        if (current != null) {
            current.cancel();
        }
        toast.show();
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        onClicked(preference, ++clickCount);
        return true;
    }
}

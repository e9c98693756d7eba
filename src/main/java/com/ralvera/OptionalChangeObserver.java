/*
 * On each full adapter change, hands the weakly held object to the callback as an Optional. The
 * reference is never cleared, and item-range notifications are not forwarded.
 */
package com.ralvera;

import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

public final class OptionalChangeObserver extends RecyclerView.AdapterDataObserver {
    final WeakReference reference;
    final WeakCallbacks.OptionalCallback callback;

    public OptionalChangeObserver(WeakCallbacks.OptionalCallback callback, WeakReference reference) {
        this.callback = callback;
        this.reference = reference;
    }

    @Override
    public void onChanged() {
        callback.onResult(OptionalUtils.fromReference(reference));
    }
}

/*
 * Holds at most one observed source. observe unregisters from the old source before registering
 * with the new one, and clear detaches by observing null. Each update calls notifyDataSetChanged,
 * which RefreshingAdapter posts to the main thread.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.utils.observers.Observer;

public abstract class ObservingAdapter<T> extends RefreshingAdapter implements Clearable, Observer<T> {
    protected Optional<Observable<T>> observable = Optional.absent();

    protected ObservingAdapter() { super(); }

    protected final void observe(Observable<T> observable) {
        if (this.observable.isPresent()) {
            this.observable.get().removeObserver(this);
        }

        this.observable = Optional.fromNullable(observable);

        if (this.observable.isPresent()) {
            this.observable.get().addObserver(this);
        }
    }

    @Override
    public void handleUpdate(T source) {
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        observe(null);
    }
}

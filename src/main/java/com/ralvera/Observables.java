package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.utils.observers.Observer;

/**
 * Observers that keep an observable value up to date: on each update the value is recomputed from
 * the updating source.
 */
public final class Observables {
    private Observables() {
    }

    public static <T> Updating<T> updating(final ObservableValue2<T> target) {
        return new Updating<T>(target);
    }

    public static final class Updating<T> {
        private final ObservableValue2<T> target;

        Updating(final ObservableValue2<T> target) {
            this.target = target;
        }

        public Observer<Object> with(final Function<Object, ? extends T> compute) {
            return new Observer<Object>() {
                @Override
                public void handleUpdate(final Object source) {
                    target.set(compute.apply(source));
                }
            };
        }
    }
}

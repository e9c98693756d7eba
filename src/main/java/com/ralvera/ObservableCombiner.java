package com.ralvera;

import com.ralvera.utils.observers.Observer;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Watches two observables as one: whenever either of them notifies, the combination notifies its
 * own observers with the pair of both.
 */
public final class ObservableCombiner {
    private ObservableCombiner() {
    }

    public static <A extends Observable<A>, B extends Observable<B>> Combined<A, B> combine(final A left, final B right) {
        return new Combined<A, B>(left, right);
    }

    /** The pair of two observables; {@link #dispose()} stops watching them. */
    public static final class Combined<A extends Observable<A>, B extends Observable<B>>
            implements Observable<ImmutablePair<A, B>> {
        private final A left;
        private final B right;
        private final ObservableValue<ImmutablePair<A, B>> observers;
        private final Observer<Object> forwarder = new Observer<Object>() {
            @Override
            public void handleUpdate(final Object source) {
                notifyObservers();
            }
        };

        Combined(final A left, final B right) {
            this.left = Preconditions.checkNotNull(left);
            this.right = Preconditions.checkNotNull(right);
            this.observers = ObservableValue.of(ImmutablePair.of(left, right));
            left.addObserver(forwarder);
            right.addObserver(forwarder);
        }

        public ImmutablePair<A, B> getValue() {
            return observers.getValue();
        }

        /** Stops watching the two observables. */
        public void dispose() {
            left.removeObserver(forwarder);
            right.removeObserver(forwarder);
        }

        @Override
        public boolean addObserver(final Observer<? super ImmutablePair<A, B>> observer) {
            return observers.addObserver(observer);
        }

        @Override
        public void notifyObservers() {
            observers.notifyObservers();
        }

        @Override
        public boolean removeObserver(final Observer<? super ImmutablePair<A, B>> observer) {
            return observers.removeObserver(observer);
        }
    }
}

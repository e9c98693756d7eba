package com.ralvera;

import com.google.common.base.Objects;
import com.ralvera.utils.observers.Observer;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A value that tells its observers each time it changes.
 */
public final class ObservableValue2<T> {
    private final CopyOnWriteArraySet<Observer<? super T>> observers = new CopyOnWriteArraySet<>();
    public volatile T value;

    public ObservableValue2(T value) {
        this.value = value;
    }

    public static <T> ObservableValue2<T> create(T value) {
        return new ObservableValue2<>(value);
    }

    public static <T> ObservableValue2<T> of(T value) {
        return new ObservableValue2<>(value);
    }

    /**
     * Adds the observer and hands it the current value at once.
     */
    public static <T> void observe(ObservableValue2<T> value, Observer<? super T> observer) {
        value.addObserver(observer);
        observer.handleUpdate(value.get());
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        if (!Objects.equal(value, newValue)) {
            value = newValue;
            for (Observer<? super T> observer : observers) {
                observer.handleUpdate(newValue);
            }
        }
    }

    public void update(T newValue) {
        set(newValue);
    }

    public boolean addObserver(Observer<? super T> observer) {
        return observers.add(observer);
    }

    public boolean removeObserver(Observer<? super T> observer) {
        return observers.remove(observer);
    }
}

package com.ralvera;

public interface ValueObserver<T> {
    void onChanged(T value);
}

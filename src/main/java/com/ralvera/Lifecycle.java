package com.ralvera;

public interface Lifecycle {
    boolean containsItem(Object item);

    void clear();
}

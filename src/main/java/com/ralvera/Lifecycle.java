package com.ralvera;

public interface Lifecycle {
    boolean containsItem(Object item);

    boolean isSelectedId(Object id);

    void clear();
}

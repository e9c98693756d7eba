package com.ralvera;

public interface InjectionTarget {
    void onViewChanged(ViewFinder finder);
}

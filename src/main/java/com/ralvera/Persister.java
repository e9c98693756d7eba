package com.ralvera;

/**
 * Cache storage for values of T. Every write method takes a whole batch.
 */
public interface Persister<T>
{
    Iterable<T> readAll();
    void replaceAll(Iterable<? extends T> items);
    void clear();
    void createOrUpdate(Iterable<? extends T> values);
    void delete(Iterable<? extends T> values);
}

package com.ralvera.utils;

/**
 * A function of two arguments.
 */
public interface Function2<A, B, R> {
    R apply(A first, B second);
}

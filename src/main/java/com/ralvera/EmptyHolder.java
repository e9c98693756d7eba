/*
 * Declares a final class with no fields or methods.
 */
package com.ralvera;

public final class EmptyHolder {}

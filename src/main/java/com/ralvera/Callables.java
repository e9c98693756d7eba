/*
 * Declares an empty final class with no members.
 */
package com.ralvera;

public final class Callables {
}

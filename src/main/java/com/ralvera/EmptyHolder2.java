/*
 * Declares an empty final class with no members and no behaviour.
 */
package com.ralvera;

public final class EmptyHolder2 {
}

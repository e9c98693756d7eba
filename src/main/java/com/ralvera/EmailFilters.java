/*
 * Final class that declares no members or behavior.
 */
package com.ralvera;

public final class EmailFilters {
}

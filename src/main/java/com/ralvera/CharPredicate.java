/*
 * tests whether a character sequence contains a character given as an int
 */
package com.ralvera;

public interface CharPredicate {

    boolean containsChar(CharSequence charSequence, int ch);

}

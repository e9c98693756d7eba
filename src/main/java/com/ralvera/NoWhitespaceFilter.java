/*
 * Input filter that keeps letters, digits and the punctuation allowed in email addresses, and
 * rejects every space character.
 */
package com.ralvera;

public final class NoWhitespaceFilter extends CharacterFilter {

    @Override
    protected final boolean isAllowedChar(char c) {
        return !Character.isSpaceChar(c) && (Character.isLetterOrDigit(c) || StringUtils2.containsChar(".!#$%&'*+-/=?^_`{|}~@", c));
    }
}

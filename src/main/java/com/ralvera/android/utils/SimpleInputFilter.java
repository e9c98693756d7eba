/*
 * Filters typed or pasted text, keeping only the characters a subclass accepts through
 * isCharAccepted. A SpannableStringBuilder source is edited in place, so it keeps its spans. Any
 * other source is copied into a new plain String that holds only the accepted characters.
 */
package com.ralvera.android.utils;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public abstract class SimpleInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        if (source instanceof SpannableStringBuilder) {
            return filterSpannableStringBuilder((SpannableStringBuilder) source, start, end);
        } else {
            return filterOtherString(source, start, end);
        }
    }


    private CharSequence filterSpannableStringBuilder(SpannableStringBuilder source, int start,
                                                      int end) {
        // Remove rejected chars in place, walking from the back
        // so that the indices still to be visited stay valid
        for (int i = end - 1; i >= start; i--) {
            char currentChar = source.charAt(i);

            // Deleting at i shifts only the characters after i, and those have already been
            // checked.
            if (!isCharAccepted(currentChar)) {
                source.delete(i, i + 1);
            }
        }

        return source;
    }

    /**
     * Copies the range from start to end, keeping accepted characters; with digits rejected, "a1b"
     * gives "ab". The result carries none of the source's spans.
     */
    private CharSequence filterOtherString(CharSequence source, int start, int end) {
        StringBuilder filteredStringBuilder = new StringBuilder();

        for (int i = start; i < end; i++) {
            char currentChar = source.charAt(i);

            if (isCharAccepted(currentChar)) {
                filteredStringBuilder.append(currentChar);
            }
        }

        return filteredStringBuilder.toString();
    }

    /**
     * Must return true for each character that may stay in the text.
     */
    protected abstract boolean isCharAccepted(char letter);
}

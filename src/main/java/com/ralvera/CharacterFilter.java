/*
 * Input filter that drops each character the subclass rejects. It edits a SpannableStringBuilder
 * source in place and builds a filtered copy for any other source.
 */
package com.ralvera;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public abstract class CharacterFilter implements InputFilter {

    protected abstract boolean isAllowedChar(char c);

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        final CharSequence resultWord;

        // Editing the builder in place keeps its spans, and the builder itself is returned as the
        // replacement text.
        if (source instanceof SpannableStringBuilder) {
            SpannableStringBuilder sourceSb = (SpannableStringBuilder) source;
            resultWord = sourceSb;

            // Walking backwards keeps the indices not yet visited valid: deleting index 3 shifts
            // only the characters after it.
            for (int i = end - 1; i >= start; i--) {
                char currentChar = sourceSb.charAt(i);
                if (!isAllowedChar(currentChar)) {
                    sourceSb.delete(i, i + 1);
                }
            }
        } else {
            // Plain sources yield a new string of the allowed characters, in their original order,
            // without spans.
            StringBuilder result = new StringBuilder();
            for (int i = start; i < end; i++) {
                char currentChar = source.charAt(i);
                if (isAllowedChar(currentChar)) {
                    result.append(currentChar);
                }
            }
            resultWord = result.toString();
        }
        return resultWord;
    }
}

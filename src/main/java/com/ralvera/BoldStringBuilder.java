/*
 * Wraps any text in a spannable copy carrying one bold StyleSpan across its full length; the
 * exclusive flags mean text inserted later at either edge is not bolded.
 */
package com.ralvera;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

public final class BoldStringBuilder extends SpannableStringBuilder {
    private BoldStringBuilder(CharSequence text, Object span) {
        super(text);
        setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static CharSequence bold(CharSequence text) {
        return new BoldStringBuilder(text, new StyleSpan(Typeface.BOLD));
    }
}

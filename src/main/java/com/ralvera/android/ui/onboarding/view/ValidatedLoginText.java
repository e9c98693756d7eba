/*
 * A login field whose getText returns the entry lowercased with Locale.US, so every getText
 * caller, including ValidationResultRunnable's stale-text check, sees "Bob" as "bob". Locale.US
 * keeps the mapping the same on every device language.
 */
package com.ralvera.android.ui.onboarding.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

public class ValidatedLoginText extends ValidatedEditText {

    public ValidatedLoginText(Context context) {
        super(context);
    }

    public ValidatedLoginText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatedLoginText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getText() {
        return super.getText().toLowerCase(Locale.US);
    }
}

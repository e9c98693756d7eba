/*
 * A phone-number variant of ValidatedEditText that caps input at 15 characters with the number
 * input type and accepts an empty field as valid, deferring to the base check otherwise. It also
 * exposes the inner input's IME action label and editor-action listener to callers.
 */
package com.ralvera.android.ui.onboarding.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ralvera.TextUtils2;

public class ValidatedEditPhoneText extends ValidatedEditText {

    public ValidatedEditPhoneText(Context context) {
        super(context);
    }

    public ValidatedEditPhoneText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatedEditPhoneText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void configureInput() {
        // The base setup runs first, then the phone-specific length and input type are applied on
        // top of it.
        super.configureInput();

        setMaxLength(15);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    // An empty phone number is accepted.
    @Override
    public final boolean isValid() {
        return TextUtils2.isEmpty(input.getText()) || super.isValid();
    }

    public void setImeActionLabel(CharSequence ime_label) {
        // The label is paired with IME_ACTION_GO, so that action id reaches the editor-action
        // listener when the key is pressed.
        input.setImeActionLabel(ime_label, EditorInfo.IME_ACTION_GO);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        input.setOnEditorActionListener(listener);
    }

}

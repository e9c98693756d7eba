/*
 * Base for a single-field text form. applyText puts initialText into input and focuses it, and
 * submit hands the trimmed text to the listener or else shakes and selects the field. create
 * returns an AddEmailFragment carrying its builder's arguments.
 */
package com.ralvera;

import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;

public class TextInputFragment extends BaseFragment {
    protected View saveButton;
    public String initialText;
    protected EditText input;
    protected Animation shakeAnimation;
    public TextInputFragment.OnSubmitListener listener;

    public static TextInputFragment create() {
        AddEmailFragment.AddEmailFragmentBuilder builder = new AddEmailFragment.AddEmailFragmentBuilder();
        AddEmailFragment f = new AddEmailFragment();
        f.setArguments(builder.args());
        return f;
    }

    protected final void applyText() {
        this.input.setText(this.initialText);
        this.input.requestFocus();
    }

    protected final void submit() {
        CharSequence inputText = this.input.getText();
        // A valid entry still falls to the else branch when no listener is set, and gets the same
        // shake as invalid input.
        if(AndroidHelpers.isValidEmail(inputText) && this.listener != null) {
            this.listener.onSubmit(inputText.toString().trim());
        } else {
            this.input.startAnimation(this.shakeAnimation);
            this.input.selectAll();
            this.input.requestFocus();
        }

    }

    public interface OnSubmitListener {
        void onSubmit(String text);
    }
}

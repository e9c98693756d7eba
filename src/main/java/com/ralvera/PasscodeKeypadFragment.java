/*
 * Adds a keypad to the passcode screen. initViews fills the grid with twelve cells, each holding a
 * PasscodeButtonView observed by this fragment except the empty tenth, and handleUpdate turns a
 * press into text. A press whose tag is an Integer appends that digit to passcodeInput, and any
 * other press passes the current text to onPasscodeInput. While busy, presses are ignored and
 * updateHeader toggles progress and the delete area.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import android.support.v4.app.FragmentActivity;
import android.widget.GridLayout;
import android.widget.Space;
import android.widget.TextView;

import com.ralvera.android.ui.wallet.view.PasscodeButtonView;
import com.ralvera.android.ui.wallet.view.PasscodeButtonView_;

public class PasscodeKeypadFragment extends PasscodeBaseFragment implements Observer {
    protected GridLayout keypad;
    public String tipText;
    protected TextView tipView;

    /**
     * Only the builder's arguments are used; the fragment itself is constructed directly.
     */
    public static PasscodeKeypadFragment create() {
        PasscodeFragment.PasscodeFragmentBuilder builder = new PasscodeFragment.PasscodeFragmentBuilder();
        PasscodeFragment f = new PasscodeFragment();
        f.setArguments(builder.args());
        return f;
    }

    @Override
    public final void handleUpdate(Object object) {
        PasscodeButtonView view = (PasscodeButtonView) object;
        if(!this.busy && view != null && this.passcodeInput != null) {
            Object code = view.getTag();
            if(code instanceof Integer) {
                // For example, text "12" and a button tagged 3 give "123".
                this.passcodeInput.setText("" + this.passcodeInput.getText() + code.toString());
            } else {
                this.onPasscodeInput(this.passcodeInput.getText());
            }
        }
    }

    protected final void initViews() {
        super.initViews();
        FragmentActivity activity = getActivity();

        for(int i = 1; i <= 12; ++i) {
            // The tenth cell of the keypad grid stays empty
            if(i == 10) {
                this.keypad.addView(new Space(activity));
            } else {
                PasscodeButtonView button = PasscodeButtonView_.create(activity, i);
                button.addObserver(this);
                this.keypad.addView(button);
            }
        }

        if(StringUtils2.hasText(this.tipText)) {
            this.tipView.setText(this.tipText);
        }

    }

    @Override
    protected final void updateHeader() {
        ViewUtils.setVisibleOrGone(this.progressView, this.busy);
        ViewUtils.setVisibleOrGone(this.deleteArea, !this.busy);
    }
}

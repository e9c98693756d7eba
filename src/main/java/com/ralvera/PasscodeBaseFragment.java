/*
 * Drives a four-digit passcode entry screen in one of two modes. In setup mode the first submitted
 * code is stored in passcode and the field is cleared, and the next entry must match it before the
 * listener receives it. Otherwise a non-empty entry goes straight to the listener, provided
 * walletService and listener are both set, and busy is set. Mismatches and missing collaborators
 * go to shakeAndReset, and AnimationEndListener then wipes the input and the stored code when the
 * shake ends. Subclasses must assign the view fields and shakeAnimation, then call initViews,
 * before any input arrives.
 */
package com.ralvera;

import org.apache.commons.lang3.StringUtils;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.android.R;

public class PasscodeBaseFragment extends BaseFragment {

    /**
     * Receives the accepted passcode. When it is null, both the setup confirmation and the unlock
     * path fall through to shakeAndReset.
     */
    public PasscodeListener listener;
    protected ChatDataSource walletService;
    /**
     * Only newSetupInstance sets this. It chooses between the confirm-twice flow and the
     * single-entry flow in onPasscodeInput and updateHeader.
     */
    private boolean setupMode;
    protected Animation shakeAnimation;

    protected EditText passcodeInput;
    protected ImageView deleteButton;
    protected TextView headerText;
    protected TextView footerText;
    protected View nextButton;
    protected View progressView;
    protected View deleteArea;

    /**
     * Holds the first entry during setup. When it is empty, the next submission is taken as the
     * first entry; when it is non-empty, the next submission is the confirmation. initViews and
     * clearPasscodeInput reset it to "".
     */
    private CharSequence passcode;

    /**
     * Set to true when an unlock code is handed to the listener, and set back to false only by
     * shakeAndReset.
     */
    protected boolean busy;

    /**
     * Wipes both the on-screen digits and the stored first entry, so a setup user starts again
     * from the first entry. Runs after the shake ends, on resume, and on a long press of delete.
     */
    private void clearPasscodeInput() {
        if (passcodeInput != null) {
            passcodeInput.setText("");
        }
        passcode = "";
        updateHeader();
    }

    public static PasscodeBaseFragment newSetupInstance() {
        final PasscodeFragment2.PasscodeBuilder builder = new PasscodeFragment2.PasscodeBuilder();
        final PasscodeBaseFragment instance = new PasscodeFragment2();
        instance.setArguments(builder.args());
        // setupMode is a plain field, not an argument, so it is set directly on the new instance.
        instance.setupMode = true;
        return instance;
    }

    protected final void updateDeleteButton() {
        // Next is enabled only at exactly four digits, which is the same length the input filter
        // allows and submitPasscode requires.
        ViewUtils.setEnabledView(nextButton, passcodeInput.length() == 4);
        if (passcodeInput.length() > 0) {
            deleteButton.setImageResource(R.drawable.ic_delete_enabled);
        } else {
            deleteButton.setImageResource(R.drawable.ic_delete_disabled);
        }
    }

    public final void shakeAndReset() {
        busy = false;
        if (passcodeInput != null) {
            // The animation and header update touch views, so they are posted through
            // MainThreadExecutor. The input itself is cleared later, when AnimationEndListener
            // sees the animation end.
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    passcodeInput.startAnimation(shakeAnimation);
                    updateHeader();
                }
            });
        }
    }

    public final void setWalletService(ChatDataSource walletService) {
        this.walletService = walletService;
    }

    /**
     * Setup trace: with passcode empty, submitting "1234" stores it and clears the field. A later
     * "1234" equals it, so next is disabled and the listener is called; a later "1235" shakes
     * instead, and the end of the shake clears passcode so setup restarts.
     */
    protected final void onPasscodeInput(final CharSequence passcodeInputData) {
        if (setupMode) {
            if (StringUtils.isEmpty(passcode)) {
                passcode = passcodeInputData;
                passcodeInput.setText("");
                updateDeleteButton();
            } else {
                if (StringUtils.equals(passcodeInputData, passcode) && listener != null) {
                    ViewUtils.setEnabledView(nextButton, false);
                    listener.onPasscode(passcodeInputData);
                } else {
                    shakeAndReset();
                }
            }
        } else {
            // Outside setup mode nothing is compared here; the listener gets the entry as it is.
            if (StringUtils.isNotEmpty(passcodeInputData) && walletService != null && listener != null) {
                busy = true;
                listener.onPasscode(passcodeInputData);
            } else {
                shakeAndReset();
            }
        }

        // Runs after either branch, so the header switches to the second setup tip once passcode
        // holds a first entry.
        updateHeader();
    }

    final class AnimationEndListener implements Animation.AnimationListener {

        @Override
        public final void onAnimationEnd(final Animation animation) {
            clearPasscodeInput();
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationStart(final Animation animation) {
        }
    }

    protected void initViews() {
        passcode = "";
        // Links the end of the shake to clearPasscodeInput. shakeAnimation must already be loaded
        // at this point.
        shakeAnimation.setAnimationListener(new AnimationEndListener());

        passcodeInput.setOnEditorActionListener(new PasscodeEditorActionHandler());

        // Caps typed input at four characters, the length that submitPasscode and
        // updateDeleteButton check for.
        final InputFilter lengthFilter = new InputFilter.LengthFilter(4);
        final InputFilter[] filters = { lengthFilter };
        passcodeInput.setFilters(filters);

        updateHeader();
    }

    protected void updateHeader() {
        if (setupMode) {
            headerText.setText(StringUtils.isEmpty(passcode) ? R.string.wallet_setup_passcode_tip_1 : R.string.wallet_setup_passcode_tip_2);
        } else {
            headerText.setText(R.string.wallet_setup_passcode_tip_3);
        }
        // The footer is shown only in setup mode.
        ViewUtils.setVisibleOrGone(footerText, setupMode);
    }

    @Override
    public final void onResume() {
        super.onResume();
        clearPasscodeInput();
    }

    final class PasscodeEditorActionHandler extends KeyboardUtils.EditorActionListener {

        @Override
        public final boolean isActionAccepted(final int actionId) {
            // Every action id triggers a submit, whichever key raised it.
            submitPasscode();
            return false;
        }
    }

    protected final void submitPasscode() {
        // Shorter input is ignored without feedback, so pressing next or the keyboard action with
        // fewer than four digits does nothing.
        if (passcodeInput != null && passcodeInput.length() == 4) {
            onPasscodeInput(passcodeInput.getText());
        }
    }

    protected final void deleteLastDigit() {
        if (passcodeInput != null && passcodeInput.length() > 0) {
            final String current = passcodeInput.getText().toString();
            // Drops the last character: "123" becomes StringUtils.left("123", 2), which is "12".
            // The subclass's text watcher then refreshes the buttons.
            passcodeInput.setText(StringUtils.left(current, current.length() - 1));
        }
    }

    protected final void clearAll() {
        clearPasscodeInput();
    }

    public interface PasscodeListener {
        public void onPasscode(final CharSequence passcode);
    }
}

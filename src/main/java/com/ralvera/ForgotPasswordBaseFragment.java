/*
 * Drives a password-reset screen whose concrete subclass must assign identifierInput, sendButton
 * and shakeAnimation before calling setupView. setupView styles the action bar, fills the field
 * and wires the keyboard action to submit or shake, and on first use focuses the field, opens the
 * keyboard and slides the field in. updateButtonState enables the send button only while the
 * lowercased text passes UiUtils.validAddressPredicate. submit hands that text to the
 * PasswordResetter and keeps the returned future in request. FACTORY builds a
 * ForgotPasswordFragment and attaches the resetter.
 */
package com.ralvera;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

import javax.annotation.Nonnull;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

public class ForgotPasswordBaseFragment extends BaseFragment {

    /**
     * Copied into the input field each time setupView runs.
     */
    public String initialIdentifier;
    /**
     * Makes the focus, keyboard and slide-in happen only on the first setupView call for this
     * instance, even if the view is built again.
     */
    private boolean animated = false;

    public interface PasswordResetter {
        ListenableFuture<Void> requestReset(String address);
    }

    protected Animation shakeAnimation;
    /**
     * While this holds a future, submit treats a reset as in progress and rejects further
     * submissions.
     */
    private final CancellableTask<Void> request = CancellableTask.createNoOp();
    /**
     * Assigned only through FACTORY. It is not part of the arguments bundle, so it lives only in
     * this instance, and while it is null submit just shakes the field.
     */
    private PasswordResetter callback;

    protected EditText identifierInput;
    protected Button sendButton;

    private String getIdentifier() {
        // Uses Locale.US so the lowercasing does not depend on the device locale. Validation and
        // the reset request both see this same form.
        return identifierInput.getText().toString().toLowerCase(Locale.US);
    }

    protected final void setupView() {
        // The Optional yields zero or one bar, so the styling is skipped when there is no action
        // bar.
        for (ActionBar bar : getSupportActionBar().asSet()){
            bar.setTitle(getContext().getString(com.ralvera.android.R.string.forgot_password));
            final Drawable value = new ColorDrawable(getContext().getColor(android.R.color.transparent));
            bar.setBackgroundDrawable(value);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.show();
        }

        identifierInput.setText(initialIdentifier);
        identifierInput.setOnEditorActionListener(new KeyboardUtils.EditorActionListener() {
            public final boolean isActionAccepted(int actionId) {
                if (UiUtils.validAddressPredicate.apply(getIdentifier())) {
                    submit();
                } else {
                    identifierInput.startAnimation(shakeAnimation);
                }
                // Reports the action as handled in both branches, whether it submitted or shook.
                return true;
            }
        });

        // Sets the button from the text just placed in the field, before the user types anything.
        updateButtonState();

        if (!animated){
            animated = true;
            identifierInput.requestFocus();
            KeyboardUtils.showKeyboard(getActivity(), identifierInput);
            startSlideInAnimation();
        }
    }

    protected final void updateButtonState() {
        ViewUtils.setEnabledView(sendButton, UiUtils.validAddressPredicate.apply(getIdentifier()));
    }

    private void startSlideInAnimation() {
        int resId = com.ralvera.android.R.anim.sign_up_move_right;
        int startOffset = 0;

        FragmentActivity activity = getActivity();
        EditText view = identifierInput;

        Animation animation = AnimationUtils.loadAnimation(activity, resId);
        animation.setStartOffset(startOffset);
        view.startAnimation(animation);
    }

    protected final void submit(){
        Editable text = identifierInput.getText();

        // Rejects three cases: a request already held, no resetter, or empty text. The address
        // format is not checked here, because the keyboard path checks it first and the button
        // path relies on the button being disabled.
        if (request.hasFuture() || callback == null || StringUtils2.isEmpty(text)) {
            identifierInput.startAnimation(shakeAnimation);
            identifierInput.selectAll();
            identifierInput.requestFocus();
        } else {
            ListenableFuture<Void> future = callback.requestReset(getIdentifier());
            // The future kept in request is the one returned by ButtonReEnabler.disableUntilDone,
            // not the raw future from the resetter.
            request.setFuture(ButtonReEnabler.disableUntilDone(sendButton, future));
        }
    }


    /**
     * The builder only supplies the arguments bundle. The cast is needed because a private field
     * of this class can be written only through a reference of this class's type.
     */
    public static final Function<PasswordResetter, ForgotPasswordBaseFragment> FACTORY = new Function<PasswordResetter, ForgotPasswordBaseFragment>(){
        public final ForgotPasswordBaseFragment apply(@Nonnull PasswordResetter input) {
            ForgotPasswordFragment.Builder builder = ForgotPasswordFragment.newBuilder();
            ForgotPasswordFragment fragment = new ForgotPasswordFragment();
            fragment.setArguments(builder.args());
            ((ForgotPasswordBaseFragment) fragment).callback = input;
            return fragment;
        }
    };
}

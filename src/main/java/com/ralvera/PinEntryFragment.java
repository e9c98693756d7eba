/*
 * Base screen for entering a four-digit verification PIN. setupPinInput prepares the action bar,
 * e-mail label, IME options and focus. updateSubmitState keeps the field at four characters and
 * enables submit only at exactly four digits. submitPin asks the PinEntryListener for a
 * verification future. A failed future clears the field. pendingVerification blocks a new request
 * while it holds a future. EmailPinFragment assigns the views before setupPinInput runs.
 */
package com.ralvera;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvera.android.R;

import java.util.concurrent.TimeUnit;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;

public class PinEntryFragment extends BaseFragment {
    protected EditText pinEdit;
    protected TextView emailLabel;
    public String email;
    protected Button submitButton;
    protected Animation shakeAnimation;
    protected PinEntryListener listener;
    /**
     * The field's original IME options, restored once four digits are entered.
     */
    private int imeOptionsDefault;
    /**
     * Starts with no future. submitPin stores the result of ButtonReEnabler here and sends no new
     * request while a future is present.
     */
    private final CancellableTask<Void> pendingVerification = CancellableTask.createNoOp();


    /**
     * The builder supplies only the arguments; the instance is always an EmailPinFragment.
     */
    public static PinEntryFragment create() {
        final EmailPinFragment.EmailPinFragmentFactory factory = new EmailPinFragment.EmailPinFragmentFactory();
        final EmailPinFragment fragment = new EmailPinFragment();
        fragment.setArguments(factory.args());
        return fragment;
    }

    public interface PinEntryListener {

        ListenableFuture<Void> requestVerification(String code);

        void onRetryRequested();
    }

    /**
     * Requires pinEdit to be assigned; the e-mail label is filled only when both the e-mail and
     * the label exist.
     */
    protected final void setupPinInput() {
        for (final ActionBar actionBar : getSupportActionBar().asSet()) {
            actionBar.setTitle(getResources().getString(R.string.verify));
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.show();
        }

        if (email != null && emailLabel != null) {
            emailLabel.setText(email);
        }

        // Captured before updateSubmitState, which may overwrite the options with
        // IME_FLAG_NO_ENTER_ACTION. Capturing afterwards could save that flag as the default.
        imeOptionsDefault = pinEdit.getImeOptions();

        updateSubmitState();

        pinEdit.setOnEditorActionListener(new SubmitOnEnterListener());

        pinEdit.requestFocus();
    }

    /**
     * Clicks submit only while it is enabled. It returns true for every action id either way.
     */
    final class SubmitOnEnterListener extends KeyboardUtils.EditorActionListener {
        @Override
        public final boolean isActionAccepted(final int actionId) {
            if (submitButton.isEnabled()) {
                KeyboardUtils.hideKeyboard(getActivity());
                submitButton.performClick();

            }
            return true;
        }
    }

    public final void setListener(final PinEntryListener listener) {
        this.listener = listener;
    }

    /**
     * Example: typing a fifth character into "1234" resets the text to "1234" and shakes the
     * field. The resulting text change re-enters this method, which stops because the length is no
     * longer above four.
     */
    protected final void updateSubmitState() {
        final int desireLength = 4;
        if (pinEdit.getText().length() > desireLength) {
            pinEdit.setText(pinEdit.getText().subSequence(0, desireLength));
            pinEdit.startAnimation(shakeAnimation);
        }

        // Only digits count: "12a4" yields "124", three digits, so submit stays disabled and the
        // enter action is suppressed.
        final boolean enoughDigits = StringUtils2.getDigits(pinEdit.getText().toString()).length() == desireLength;
        ViewUtils.setEnabledView(submitButton, enoughDigits);
        pinEdit.setImeOptions(enoughDigits ? imeOptionsDefault : EditorInfo.IME_FLAG_NO_ENTER_ACTION);
    }

    /**
     * Does nothing without a listener or while pendingVerification already holds a future.
     */
    protected final void submitPin() {
        if (listener != null) {
            if (!pendingVerification.hasFuture()) {

                // Non-digit characters are stripped before the code goes to the listener.
                final ListenableFuture<Void> future = listener.requestVerification(StringUtils2.getDigits(pinEdit.getText()
                        .toString()));
                Futures.addCallback(future, new FutureCallback<Object>() {
                    @Override
                    public void onSuccess(final Object result) {
                        (new Object[1])[0] = result;
                    }

                    @Override
                    public void onFailure(final Throwable thrown) {
                        // On failure the field is emptied and re-evaluated, which disables submit
                        // until four digits are entered again.
                        pinEdit.setText("");
                        updateSubmitState();
                    }
                }, MainThreadExecutor.getInstance());
                // The callbacks above run on the executor from MainThreadExecutor.getInstance(),
                // so onFailure can touch the views.
                pendingVerification.setFuture(ButtonReEnabler.disableUntilDone(submitButton, future));
            }
        }

    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // Any exception thrown while saving state is logged instead of propagated.
        try {
            super.onSaveInstanceState(outState);
        } catch (final Exception e) {
            Log2.error("Failure on SaveInstanceState {}", e);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The keyboard is shown 100 ms after resume. The activity is checked again inside the task
        // because the fragment may be detached by the time it runs.
        MainThreadExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    KeyboardUtils.showKeyboard(getActivity(), pinEdit);
                }
            }
        }, 100, TimeUnit.MILLISECONDS);
    }
}

package com.ralvera.android.ui.onboarding.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.MainThreadExecutor;
import com.ralvera.TextUtils2;

import java.util.regex.Pattern;

/**
 * An input field that checks its text as it changes: a minimum length, an optional pattern and an
 * optional server check that the value is still free. It shows a mark when the text is valid and
 * a message when it is not, and tells its callback whenever that may have changed.
 */
public class ValidatedEditText extends LinearLayout {

    public interface Callback {
        void onValidityChanged();
    }

    protected ImageView validIcon;
    protected AutoCompleteTextView input;
    protected ProgressBar spinner;
    protected TextView errorDescView;
    protected Animation shakeAnimation;
    protected Callback listener;
    protected String busyIdentifierError = "";
    protected String invalidInputError = "";
    protected String shortInputError = "";
    boolean invalid;
    private int minInput;
    private Pattern validationPattern;
    private Function<String, ListenableFuture<Boolean>> validationFunction;
    private String prefix = "";

    public ValidatedEditText(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ValidatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public ValidatedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    protected void configureInput() {
        spinner.setVisibility(View.GONE);
        validIcon.setVisibility(View.GONE);
        errorDescView.setVisibility(View.GONE);
    }

    public String getText() {
        return input.getText().toString();
    }

    public void setText(String text) {
        input.setText(text);
    }

    protected boolean isValid(String text) {
        return text.length() >= minInput && (validationPattern == null || validationPattern.matcher(text).matches());
    }

    public boolean isValid() {
        return !invalid && isValid(getText());
    }

    protected void validateInput() {
        validate(getText());
    }

    /**
     * A text that passes the local checks and has a server check is marked valid only when the
     * server's answer for that same text arrives.
     */
    public void validate(String text) {
        invalid = false;
        if (text.length() < minInput) {
            errorDescView.setText(shortInputError);
            invalid = true;
        } else if (validationPattern != null && !validationPattern.matcher(text).matches()) {
            errorDescView.setText(invalidInputError);
            invalid = true;
        } else if (validationFunction != null && !text.isEmpty()) {
            errorDescView.setText(busyIdentifierError);
            AvailabilityCallback callback = new AvailabilityCallback(this, text);
            post(new SpinnerShowRunnable(callback));
            Futures.addCallback(validationFunction.apply(text), callback, MainThreadExecutor.getInstance());
        }
        refreshState();
    }

    protected void refreshState() {
        setErrorState(invalid);
    }

    void setErrorState(boolean error) {
        validIcon.setVisibility(!error && !TextUtils2.isEmpty(getText()) ? View.VISIBLE : View.GONE);
        errorDescView.setVisibility(error ? View.VISIBLE : View.GONE);
        if (listener != null) {
            listener.onValidityChanged();
        }
    }

    public void showValidationResult() {
        if (!isValid()) {
            if (!invalid) {
                errorDescView.setText(getText().length() < minInput ? shortInputError : invalidInputError);
            }
            setErrorState(true);
            startAnimation(shakeAnimation);
        }
    }

    public void setCallback(Callback callback) {
        this.listener = callback;
    }

    public void setInvalidInputError(String error) {
        this.invalidInputError = error;
    }

    public void setBusyIdentifierError(String error) {
        this.busyIdentifierError = error;
    }

    public void setShortInputError(String error) {
        this.shortInputError = error;
    }

    public void setMinInput(int minInput) {
        this.minInput = minInput;
    }

    public void setMaxLength(int maxLength) {
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    }

    public void setValidationPattern(Pattern pattern) {
        this.validationPattern = pattern;
    }

    public void setValidationFunction(Function<String, ListenableFuture<Boolean>> function) {
        this.validationFunction = function;
    }

    public void setHint(int resId) {
        input.setHint(resId);
    }

    public void setNextFocusDown(int id) {
        input.setNextFocusDownId(id);
    }

    public void setImeOptions(int options) {
        input.setImeOptions(options);
    }

    public void setPasswordMode() {
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * A field shown for a password reset starts empty.
     */
    public void setReset(boolean reset) {
        if (reset) {
            input.setText("");
        }
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Receives the server's answer whether the text is already in use.
     */
    static final class AvailabilityCallback implements FutureCallback<Boolean> {
        final ValidatedEditText owner;
        private final String text;

        AvailabilityCallback(ValidatedEditText owner, String text) {
            this.owner = owner;
            this.text = text;
        }

        @Override
        public void onSuccess(Boolean inUse) {
            owner.spinner.setVisibility(View.GONE);
            owner.post(new ValidationResultRunnable(this, text, !inUse));
        }

        @Override
        public void onFailure(Throwable t) {
            owner.spinner.setVisibility(View.GONE);
        }
    }
}

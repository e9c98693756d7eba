/*
 * An email variant of ValidatedEditText that suggests addresses from
 * AndroidHelpers.getAccountEmails, installs a NoWhitespaceFilter, and checks text with the Commons
 * Validator EmailValidator. configureInput sets the error strings, the suggestion adapter and the
 * filter. validateInput hands well-formed addresses to the base logic and otherwise shows the
 * invalid-input message or clears it. setDefaultEmail pre-fills one address from the same list.
 */
package com.ralvera.android.ui.onboarding.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;

import com.ralvera.AndroidHelpers;
import com.ralvera.CollectionUtils;
import com.ralvera.NoWhitespaceFilter;
import com.google.common.base.Predicate;
import com.ralvera.TextUtils2;
import com.ralvera.android.R;

import java.util.List;
import java.util.Locale;

import org.apache.commons.validator.routines.EmailValidator;

public class ValidatedEmailEditText extends ValidatedEditText {

    /**
     * This array is shared by every instance, and setFilters replaces the input's whole filter
     * list with it.
     */
    private static final InputFilter[] filters = new InputFilter[] { new NoWhitespaceFilter() };
    private static final EmailValidator emailValidator = EmailValidator.getInstance();
    private final List<String> recentEmails;

    private static final Predicate<String> gmailPredicate = new Predicate<String>() {
        @Override
        public boolean apply(String input) {
            return input.toLowerCase(Locale.getDefault()).endsWith("gmail.com");
        }
    };

    public ValidatedEmailEditText(Context context) {
        super(context);
        // Assigned after the super constructor returns. configureInput reads this list, which
        // works because ValidatedEmailEditText_ calls it later, from onViewChanged.
        this.recentEmails = AndroidHelpers.getAccountEmails(getContext());
    }

    public ValidatedEmailEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.recentEmails = AndroidHelpers.getAccountEmails(getContext());
    }

    public ValidatedEmailEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.recentEmails = AndroidHelpers.getAccountEmails(getContext());
    }

    @Override
    protected final void configureInput() {
        super.configureInput();

        Resources res = getResources();
        this.setInvalidInputError(res.getString(R.string.email_invalid));
        this.setBusyIdentifierError(res.getString(R.string.email_unavailable));

        Context context = getContext();
        // With an empty list, no adapter is set and the field offers no suggestions.
        if (!recentEmails.isEmpty()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    context,
                    android.R.layout.simple_dropdown_item_1line,
                    recentEmails
            );
            input.setAdapter(adapter);
        }

        input.setFilters(filters);
    }

    @Override
    protected final boolean isValid(String text) {
        return emailValidator.isValid(text);
    }

    @Override
    protected final void refreshState() {
        // An empty field hides the valid icon and sets no error state.
        if (TextUtils2.isEmpty(getText())) {
            validIcon.setVisibility(View.GONE);
        } else {
            setErrorState(!isValid());
        }
    }

    @Override
    protected final void validateInput() {
        String text = getText();
        // For a well-formed address the base validation takes over. Otherwise, non-blank text
        // shows invalidInputError and notifies any listener, while blank text only clears the
        // message. The valid icon is hidden in both cases.
        if (emailValidator.isValid(text)) {
            super.validateInput();
        } else {
            if (TextUtils2.isNotBlank(getText())) {
                errorDescView.setText(this.invalidInputError);
                validIcon.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onValidityChanged();
                }
            } else {
                errorDescView.setText("");
                validIcon.setVisibility(View.GONE);
            }
        }
    }

    public void setDefaultEmail() {
        if (!recentEmails.isEmpty()) {
            String defaultEmail = CollectionUtils.firstMatchOrDefault(
                    recentEmails, gmailPredicate, recentEmails.get(0)
            );

            // setText fires the TextWatcher added in ValidatedEmailEditText_, so the chosen
            // address is validated at once.
            input.setText(defaultEmail);
        }
    }
}

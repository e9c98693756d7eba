/*
 * Supplies RegisterFragment's layout and view binding. onCreate registers this instance with its
 * own ViewInjector while the superclass runs, onCreateView inflates fragment_register unless the
 * superclass returns a view, and onViewCreated fires the notifier. onViewChanged looks up the five
 * input views by id and attaches the register click and the email and server text watchers. It
 * then calls onViewsCreated, so the base class sees its fields assigned. findViewById searches
 * only the inflated content view, and builder() creates instances with an empty argument bundle.
 */
package com.ralvera.android.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.ui.onboarding.ServerUriEdit;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class RegisterFragment_ extends RegisterFragment
    implements ViewFinder, InjectionTarget {

    private View contentView_;
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier around init_ and super.onCreate, then puts back the
        // one that was returned.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Null until onCreateView has set the content view, so earlier lookups find nothing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass takes precedence; the layout is inflated only when it returns
        // null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_register, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        ViewInjector.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the superclass callback, passing this instance as the ViewFinder that
        // onViewChanged reads from.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RegisterFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        // Casts assume the layout's views have these types; an id missing from the layout leaves
        // its field null.
        regionEdit = ((EditText) hasViews.findViewById(R.id.region_edit));
        emailEdit = ((AutoCompleteTextView) hasViews.findViewById(R.id.email_edit));
        customServerEdit = ((ServerUriEdit) hasViews.findViewById(R.id.custom_server_edit));
        registerButton = ((Button) hasViews.findViewById(R.id.register_button));
        phoneEdit = ((AutoCompleteTextView) hasViews.findViewById(R.id.phone_edit));
        {
            View view = hasViews.findViewById(R.id.register_button);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RegisterFragment_.this.registerClicked();
                    }
                });
            }
        }
        {
            // Both watchers react in onTextChanged, so the register button's state is recomputed
            // on every edit of either field.
            TextView textView = ((TextView) hasViews.findViewById(R.id.email_edit));
            if (textView != null) {
                textView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        RegisterFragment_.this.onTextChangesInInputFields();
                    }
                });
            }
            TextView textView1 = ((TextView) hasViews.findViewById(R.id.custom_server_edit));
            if (textView1 != null) {
                textView1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        RegisterFragment_.this.onTextChangesInInputFields();
                    }
                });
            }
        }
        // Runs last, after fields and listeners are set, since onViewsCreated reads every field
        // and its setText calls fire the watchers.
        onViewsCreated();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Returns the subclass typed as RegisterFragment, carrying the builder's empty argument
         * bundle.
         */
        public RegisterFragment build() {
            RegisterFragment_ fragment_ = new RegisterFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}

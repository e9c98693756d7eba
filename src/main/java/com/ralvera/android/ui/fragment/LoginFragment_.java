/*
 * Connects LoginFragment's form to its layout and starts it. onCreate registers the fragment with
 * this instance's ViewInjector, which is the installed notifier only while init_ and the
 * superclass's onCreate run. onCreateView keeps the root view for findViewById. onViewCreated
 * notifies the injector, and onViewChanged fills the six view fields, hooks up the sign-in and
 * register buttons, and then calls initialize.
 */
package com.ralvera.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class LoginFragment_
    extends LoginFragment
    implements ViewFinder, InjectionTarget
{
    private View contentView_;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public void onCreate(Bundle savedInstanceState) {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id) {
        // Null until onCreateView has stored the root view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // LoginFragment extends the platform Fragment without its own onCreateView, and the
        // platform default returns null, so the login layout is inflated here.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_login, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        ViewInjector.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static LoginFragment_.FragmentBuilder_ builder() {
        return new LoginFragment_.FragmentBuilder_();
    }

    public void onViewChanged(ViewFinder hasViews) {
        loginForm = hasViews.findViewById(R.id.login_form);
        passwordEdit = ((EditText) hasViews.findViewById(R.id.edit_password));
        loginEdit = ((EditText) hasViews.findViewById(R.id.edit_login));
        connectionProgressView = hasViews.findViewById(R.id.login_progress);
        validateCertsCheckbox = ((CheckBox) hasViews.findViewById(R.id.validate_certs_checkbox));
        customServerEdit = ((AutoCompleteTextView) hasViews.findViewById(R.id.custom_server_edit));
        View view = hasViews.findViewById(R.id.sign_in);
        // A missing button is skipped rather than failing, which leaves that action without a
        // handler.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LoginFragment_.this.onSignInClicked();
                }
            });
        }
        view = hasViews.findViewById(R.id.register);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LoginFragment_.this.register();
                }
            });
        }
        // Must follow the bindings, because initialize attaches listeners to passwordEdit and
        // customServerEdit, reads validateCertsCheckbox and may start signing in at once.
        initialize();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public LoginFragment build() {
            // Builds the subclass so the returned fragment performs this binding. The argument
            // Bundle stays empty.
            LoginFragment_ fragment_ = new LoginFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}

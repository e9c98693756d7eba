/*
 * Binds the login layout to BaseLoginFragment. It inflates the layout when the base class gives no
 * view, looks up the login, password, error and button views, wires clicks and text watchers, and
 * then runs initViews. In onCreate it makes its own viewBinder the current ViewInjector notifier
 * while the base creation runs. onViewCreated later passes this fragment, as a ViewFinder, to
 * viewBinder.notifyViewChanged.
 */
package com.ralvera;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvera.android.R;
import org.androidannotations.api.builder.FragmentBuilder;

@SuppressWarnings({"MagicNumber", "ClassHasNoToStringMethod"})
public final class LoginFragment extends BaseLoginFragment implements ViewFinder, InjectionTarget {

    private final ViewInjector viewBinder = new ViewInjector();
    private View rootView;

    public static Builder createBuilder() {
        return new Builder();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A view from the base class is used as is; only when it returns null is the login layout
        // inflated, without attaching it to container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_login, container, false);
        }
        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The previous notifier is saved and put back after super.onCreate, so the swap only
        // covers this fragment's registration and creation.
        final ViewInjector injector = ViewInjector.replaceNotifier(viewBinder);
        ViewInjector.registerOnViewChangedListener(this);

        // initViews and the base listeners shake fields with this animation, so it must be set
        // before the views are bound.
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

        super.onCreate(savedInstanceState);

        ViewInjector.replaceNotifier(injector);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(final ViewFinder finder) {
        passwordField = (EditText) finder.findViewById(R.id.password);
        loginButton = (Button) finder.findViewById(R.id.login_button);
        loginField = (EditText) finder.findViewById(R.id.name);
        errorView = (TextView) finder.findViewById(R.id.error_desc_view);

        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    submit();
                }
            });
        }

        View v = finder.findViewById(R.id.forgot_password);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    requestPasswordReset();
                }
            });
        }

        // Both watchers refresh the login button after every edit, so it follows the current
        // validity of login and password.
        TextView v2 = (TextView) finder.findViewById(R.id.name);
        if (v2 != null) {
            v2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {

                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {

                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    updateLoginButton();
                }
            });
        }
        v2 = (TextView) finder.findViewById(R.id.password);
        if (v2 != null) {
            v2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {

                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {

                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    updateLoginButton();
                }
            });
        }

        // Runs last, because initViews dereferences the fields looked up above.
        initViews();
    }

    @Override
    public View findViewById(int id) {
        // Returns null once onDestroyView clears rootView, so lookups after the view is gone find
        // nothing.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

    public static final class Builder extends FragmentBuilder<Builder, BaseLoginFragment> {
        /**
         * Unlike FACTORY, build sets only the accumulated arguments and attaches no listener.
         */
        public final BaseLoginFragment build() {
            LoginFragment fragment = new LoginFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}

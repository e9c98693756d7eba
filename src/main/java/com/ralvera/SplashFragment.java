/*
 * Binds the splash layout to BaseSplashFragment. It loads both entrance animations, inflates the
 * layout when the base class gives no view, and looks up the logo, buttons container, server field
 * and buttons. It then wires the sign-up and login buttons to the two server callbacks, adds a
 * watcher that refreshes button state, and runs initViews. View lookup uses the same ViewInjector
 * sequence as the other fragments, with its viewBinder as the current notifier during onCreate.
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
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.ui.onboarding.ServerUriEdit;
import org.androidannotations.api.builder.FragmentBuilder;

@SuppressWarnings("MagicNumber")
public final class SplashFragment extends BaseSplashFragment implements ViewFinder, InjectionTarget {

    private final ViewInjector viewBinder = new ViewInjector();
    private View rootView;

    public static Builder createBuilder() {
        return new Builder();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A view from the base class is used as is; otherwise the splash layout is inflated, not
        // attached to container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        }
        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final ViewInjector injector = ViewInjector.replaceNotifier(viewBinder);
        ViewInjector.registerOnViewChangedListener(this);

        // Both animations are loaded before the views are bound, because initViews starts them on
        // the buttons container and the logo.
        movingUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_moving_up);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_fade_in);

        super.onCreate(savedInstanceState);

        // Puts back the notifier saved before super.onCreate.
        ViewInjector.replaceNotifier(injector);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(final ViewFinder finder) {
        logoView = finder.findViewById(R.id.logo);
        loginButton = (Button) finder.findViewById(R.id.login_button);
        serverUriField = (ServerUriEdit) finder.findViewById(R.id.custom_server_edit);
        buttonsView = finder.findViewById(R.id.buttons);
        signUpButton = (Button) finder.findViewById(R.id.sign_up_button);

        // The sign-up button confirms the server through onServerSelected; the login button uses
        // onServerSelectedForLogin.
        if (signUpButton != null) {
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    confirmServer();
                }
            });
        }

        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    selectServerForLogin();
                }
            });
        }

        final TextView v = (TextView) finder.findViewById(R.id.custom_server_edit);
        if (v != null) {
            // updateButtons runs in onTextChanged, so the buttons follow the address text on every
            // change.
            v.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {

                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {
                    updateButtons();
                }

                @Override
                public void afterTextChanged(final Editable editable) {

                }
            });
        }

        // Runs last, because initViews uses the views and animations set above.
        initViews();
    }

    @Override
    public View findViewById(int id) {
        // Returns null after onDestroyView clears rootView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

    public static final class Builder extends FragmentBuilder<Builder, BaseSplashFragment> {
        public final BaseSplashFragment build() {
            // Sets only the arguments; unlike FACTORY it attaches no listener.
            SplashFragment fragment = new SplashFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}

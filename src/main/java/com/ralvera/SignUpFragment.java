/*
 * Binds the sign-up layout to BaseSignUpFragment. It inflates the layout when the base class gives
 * no view, looks up the validated fields, the country and region fields and the button, wires
 * their clicks, and then runs initViews. It uses the same ViewInjector sequence as the other
 * fragments: its viewBinder is the current notifier during onCreate, and onViewCreated passes this
 * fragment, as a ViewFinder, to viewBinder.notifyViewChanged.
 */
package com.ralvera;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.onboarding.view.ValidatedEditPhoneText;
import com.ralvera.android.ui.onboarding.view.ValidatedEditText;
import com.ralvera.android.ui.onboarding.view.ValidatedEmailEditText;
import org.androidannotations.api.builder.FragmentBuilder;

@SuppressWarnings("MagicNumber")
public final class SignUpFragment extends BaseSignUpFragment implements ViewFinder, InjectionTarget {

    private final ViewInjector viewBinder = new ViewInjector();
    private View rootView;

    public static Builder createBuilder() {
        return new Builder();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A view from the base class is used as is; otherwise the sign-up layout is inflated, not
        // attached to container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        }
        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so the swap covers only this
        // fragment's creation.
        final ViewInjector injector = ViewInjector.replaceNotifier(viewBinder);
        ViewInjector.registerOnViewChangedListener(this);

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
        // The field views are all assigned before any listener is attached; initViews later
        // dereferences them.
        usernameField = (ValidatedEditText) finder.findViewById(R.id.name);
        phoneField = (ValidatedEditPhoneText) finder.findViewById(R.id.phone);
        passwordField = (ValidatedEditText) finder.findViewById(R.id.password);
        countryField = (EditText) finder.findViewById(R.id.country);
        regionField = (EditText) finder.findViewById(R.id.region_edit);
        emailField = (ValidatedEmailEditText) finder.findViewById(R.id.email);
        signUpButton = (Button) finder.findViewById(R.id.sign_up_button);

        View termsOfServiceView = finder.findViewById(R.id.terms_of_service_view);
        if (termsOfServiceView != null) {
            termsOfServiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The analytics event is sent before the terms link from resources is opened
                    // in a browser.
                    onEvent(AnalyticsEvents.READ_TERMS_AND_CONDITIONS);
                    WiperApplication.openInBrowser(Uri.parse(getResources().getString(R.string.terms_of_service_link)));
                }
            });
        }

        // Tapping the country or region field calls openCountryPicker, which records the prefix and
        // hands control to the listener.
        if (countryField != null) {
            countryField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    openCountryPicker();
                }
            });
        }

        if (regionField != null) {
            regionField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    openCountryPicker();
                }
            });
        }

        if (signUpButton != null) {
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Goes through submit, which ignores taps while a request is pending.
                    submit();
                }
            });
        }

        // Runs last, because initViews needs the views looked up above.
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

    public static final class Builder extends FragmentBuilder<Builder, BaseSignUpFragment> {
        public final BaseSignUpFragment build() {
            // Sets only the arguments; unlike FACTORY it attaches no listener.
            SignUpFragment fragment = new SignUpFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}

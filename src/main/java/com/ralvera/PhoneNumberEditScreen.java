/*
 * Concrete phone-number edit screen that supplies the layout and view binding for
 * PhoneNumberEditFragment. onCreate loads the shake animation and registers this fragment with its
 * own ViewInjector while that injector is current. onViewCreated notifies it, so onViewChanged
 * assigns the phone, save, country and region views. It then wires the click listeners and a text
 * watcher, and finally calls setupViews. findViewById resolves against the stored root view, which
 * onDestroyView clears.
 */
package com.ralvera;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvera.android.R;
import org.androidannotations.api.builder.FragmentBuilder;

public final class PhoneNumberEditScreen extends PhoneNumberEditFragment implements ViewFinder,
        InjectionTarget {

    /**
     * The superclass's view wins if it returns one; otherwise the phone number edit layout is
     * inflated.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_phone_number_edit, container, false);
        }

        return rootView;
    }

    private final ViewInjector viewInjector = new ViewInjector();
    private View rootView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        // Registration happens while this fragment's injector is current. The previous notifier is
        // put back after super.onCreate.
        final ViewInjector old = ViewInjector.replaceNotifier(viewInjector);
        ViewInjector.registerOnViewChangedListener(this);

        // Loaded before super.onCreate because getActivity is already available here.
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

        super.onCreate(savedInstanceState);

        ViewInjector.replaceNotifier(old);
    }


    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification fires only once the view exists, so the lookups in onViewChanged
        // resolve.
        viewInjector.notifyViewChanged((ViewFinder) this);
    }

    /**
     * The four field lookups must precede setupViews, which reads phoneEdit, saveButton,
     * regionEdit and countryEdit.
     */
    @Override
    public final void onViewChanged(final ViewFinder viewFinder) {
        phoneEdit = (AutoCompleteTextView) viewFinder.findViewById(R.id.phone_edit);
        saveButton = (Button) viewFinder.findViewById(R.id.save_button);
        countryEdit = (EditText) viewFinder.findViewById(R.id.country);
        regionEdit = (EditText) viewFinder.findViewById(R.id.region_edit);

        // Both the country field and the code field open the country chooser instead of taking
        // typed input.
        if (countryEdit != null) {
            countryEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    onChooseCountry();
                }
            });
        }

        if (regionEdit != null) {
            regionEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    onChooseCountry();
                }
            });
        }



        // The save button submits the combined number through submitPhoneNumber.
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    submitPhoneNumber();
                }
            });
        }

        // Each change in the phone field re-checks the five-character minimum for the save button.
        final TextView phoneEdit = (TextView) viewFinder.findViewById(R.id.phone_edit);
        if (phoneEdit != null) {
            phoneEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public final void beforeTextChanged(final CharSequence charSequence,
                        final int start,
                        final int count,
                        final int after) {
                }

                @Override
                public final void onTextChanged(final CharSequence charSequence,
                        final int start,
                        final int before,
                        final int count) {
                    updateSaveButton();
                }

                @Override
                public final void afterTextChanged(final Editable editable) {
                }
            });
        }

        // Called last so the defaults, field text and first-time focus apply to fully wired views.
        setupViews();
    }

    @Override
    public final View findViewById(final int id) {
        // Returns null when no root view is held.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public final void onDestroyView() {
        // Dropping the root view makes later findViewById calls return null.
        rootView = null;
        super.onDestroyView();
    }

    /**
     * Produces a PhoneNumberEditScreen with the builder's arguments, typed as its base class.
     */
    public static final class PhoneNumberEditFactory extends FragmentBuilder<PhoneNumberEditFactory,
            PhoneNumberEditFragment> {
        public final PhoneNumberEditFragment build() {
            PhoneNumberEditScreen fragment = new PhoneNumberEditScreen();
            fragment.setArguments(args);
            return fragment;
        }
    }

}

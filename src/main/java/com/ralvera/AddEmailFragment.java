/*
 * Binds the add-email screen onto TextInputFragment. It inflates the fragment_add_email layout,
 * finds the email field and save button once the view exists, and then fills in the starting text.
 * During onCreate the fragment's own ViewInjector becomes current, the fragment registers as its
 * view-changed target, and the injector that was current before is put back. onViewCreated later
 * fires that injector, which calls onViewChanged. findViewById searches only the view kept from
 * onCreateView, so lookups return null before it is created or after onDestroyView.
 */
package com.ralvera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.ralvera.android.R;
import org.androidannotations.api.builder.FragmentBuilder;

public final class AddEmailFragment extends TextInputFragment implements ViewFinder, InjectionTarget {
    private final ViewInjector binder = new ViewInjector();
    private View contentView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout returned by the superclass takes priority; fragment_add_email is inflated only
        // when super returns null.
        this.contentView = super.onCreateView(inflater, container, savedInstanceState);
        if(this.contentView == null) {
            this.contentView = inflater.inflate(R.layout.fragment_add_email, container, false);
        }
        return this.contentView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        ViewInjector oldBinder = ViewInjector.replaceNotifier(this.binder);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        // The shake animation is loaded before super.onCreate so it is ready for submit, which
        // plays it on input that fails the check.
        this.shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(oldBinder);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.binder.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void onViewChanged(ViewFinder viewFinder) {
        this.input = (EditText) viewFinder.findViewById(R.id.email);
        this.saveButton = viewFinder.findViewById(R.id.save_button);
        if(this.saveButton != null) {
            this.saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AddEmailFragment.this.submit();
                }
            });
        }

        // Relies on input having been found above, since applyText writes initialText into it and
        // requests focus.
        this.applyText();
    }

    @Override
    public final View findViewById(int id) {
        return this.contentView == null ? null : this.contentView.findViewById(id);
    }

    @Override
    public final void onDestroyView() {
        this.contentView = null;
        super.onDestroyView();
    }

    public static final class AddEmailFragmentBuilder extends FragmentBuilder<AddEmailFragmentBuilder, TextInputFragment> {
        public final TextInputFragment build() {
            AddEmailFragment fragment = new AddEmailFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}

/*
 * Binds the passcode screen onto PasscodeKeypadFragment. It inflates fragment_passcode, looks up
 * the input, header, footer, tip, progress, delete and next views and the keypad grid, wires their
 * listeners, and then calls initViews to fill the keypad. The fragment's own ViewInjector is made
 * current for the span of onCreate so the fragment registers as its view-changed target.
 * onViewCreated fires that injector, which runs onViewChanged once the view exists. All lookups go
 * through the view kept from onCreateView, which is cleared in onDestroyView, so they return null
 * outside that window.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.android.R;

public final class PasscodeFragment extends PasscodeKeypadFragment implements ViewFinder, InjectionTarget {
    private final ViewInjector binder = new ViewInjector();
    private View contentView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's view wins; fragment_passcode is inflated only when none is returned.
        this.contentView = super.onCreateView(inflater, container, savedInstanceState);
        if(this.contentView == null) {
            this.contentView = inflater.inflate(R.layout.fragment_passcode, container, false);
        }
        return this.contentView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        ViewInjector oldBinder = ViewInjector.replaceNotifier(this.binder);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        // Loaded ahead of super.onCreate so shakeAnimation is set before any later step reads it.
        this.shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        super.onCreate(savedInstanceState);
        // Puts back the injector that was current before onCreate, so this fragment's binder is
        // current only while the fragment itself is being created.
        ViewInjector.replaceNotifier(oldBinder);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.binder.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void onViewChanged(ViewFinder viewFinder) {
        this.passcodeInput = (EditText) viewFinder.findViewById(R.id.pass);
        this.deleteButton = (ImageView) viewFinder.findViewById(R.id.delete);
        this.deleteArea = viewFinder.findViewById(R.id.delete_area);
        this.headerText = (TextView) viewFinder.findViewById(R.id.header);
        this.progressView = viewFinder.findViewById(R.id.progress);
        this.footerText = (TextView) viewFinder.findViewById(R.id.footer);
        this.nextButton = viewFinder.findViewById(R.id.next);
        this.tipView = (TextView) viewFinder.findViewById(R.id.header_tip);
        this.keypad = (GridLayout) viewFinder.findViewById(R.id.buttons);
        if(this.nextButton != null) {
            this.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    PasscodeFragment.this.submitPasscode();
                }
            });
        }

        if(this.deleteArea != null) {
            this.deleteArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    PasscodeFragment.this.deleteLastDigit();
                }
            });
            // A long press clears the whole entry; returning true consumes the press so the plain
            // click that deletes one digit does not also fire.
            this.deleteArea.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    PasscodeFragment.this.clearAll();
                    return true;
                }
            });
        }

        // The same pass view is fetched again as a TextView so a watcher can be attached; every
        // text change, whether a digit is added or deleted, refreshes the delete button.
        TextView passInputView = (TextView) viewFinder.findViewById(R.id.pass);
        if(passInputView != null) {
            passInputView.addTextChangedListener(new TextWatcher() {
                @Override
                public final void afterTextChanged(Editable s) {
                }

                @Override
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                    PasscodeFragment.this.updateDeleteButton();
                }
            });
        }

        // Runs last because initViews fills keypad and writes to tipView, both assigned above.
        this.initViews();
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

    public static final class PasscodeFragmentBuilder extends FragmentBuilder<PasscodeFragmentBuilder, PasscodeKeypadFragment> {

        @Override
        public PasscodeKeypadFragment build() {
            final PasscodeFragment fragment = new PasscodeFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}

/*
 * Concrete passcode screen that inflates fragment_wallet_passcode and binds its widgets into the
 * fields of PasscodeBaseFragment. onCreate makes this fragment's ViewInjector the current notifier
 * while it registers itself, then restores the previous notifier. onViewCreated fires that
 * notifier, which calls onViewChanged; onViewChanged looks views up by id through findViewById
 * over contentView. It then wires delete (tap removes a digit, long press clears), next and a text
 * watcher, and finally calls initViews.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.android.R;

public final class PasscodeFragment2 extends PasscodeBaseFragment implements ViewFinder, InjectionTarget {

    private View contentView;
    /**
     * Each instance has its own notifier, so notifyViewChanged reaches only this fragment's
     * registration.
     */
    private final ViewInjector viewNotifier = new ViewInjector();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass wins; the layout is inflated only when the superclass
        // returns null.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_wallet_passcode, container, false);
        }
        return contentView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The static registration attaches to whichever notifier is current. This instance's
        // notifier is swapped in around it and the previous one restored afterwards, so other
        // injections keep their own notifier.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(viewNotifier);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        // Loaded in onCreate so shakeAnimation is already set when onViewChanged calls initViews,
        // which attaches the end listener.
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // contentView is assigned by now, so the onViewChanged lookups search the freshly inflated
        // hierarchy.
        viewNotifier.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        footerText = (TextView) hasViews.findViewById(R.id.footer);
        progressView = hasViews.findViewById(R.id.progress);
        deleteArea = hasViews.findViewById(R.id.delete_area);
        deleteButton = (ImageView) hasViews.findViewById(R.id.delete);
        headerText = (TextView) hasViews.findViewById(R.id.header);
        nextButton = hasViews.findViewById(R.id.next);
        // An id missing from the layout leaves its field null. The null checks below guard only
        // the listener wiring.
        passcodeInput = (EditText) hasViews.findViewById(R.id.pass);
        if (deleteArea != null) {
            deleteArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    deleteLastDigit();
                }
            });
            deleteArea.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    clearAll();
                    // Returning true consumes the long press, so a plain click does not also fire
                    // and delete a digit.
                    return true;
                }
            });
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    submitPasscode();
                }
            });
        }
        // This is the same R.id.pass view as passcodeInput. Every text change refreshes the next
        // button and the delete icon.
        TextView passText = (TextView) hasViews.findViewById(R.id.pass);
        if (passText != null) {
            passText.addTextChangedListener(new TextWatcher() {
                @Override
                public final void afterTextChanged(Editable editable) {
                }

                @Override
                public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    updateDeleteButton();
                }
            });
        }
        // Called last because it reads passcodeInput, headerText and footerText, which are
        // assigned above.
        initViews();
    }

    @Override
    public final View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public final void onDestroyView() {
        // Nulled first so that lookups made during and after teardown return null instead of
        // reaching the old hierarchy.
        contentView = null;
        super.onDestroyView();
    }

    public static final class PasscodeBuilder extends FragmentBuilder<PasscodeBuilder, PasscodeBaseFragment> {

        @Override
        public PasscodeBaseFragment build() {
            // Instances built here keep setupMode false; only newSetupInstance turns it on.
            final PasscodeFragment2 fragment = new PasscodeFragment2();
            fragment.setArguments(args);
            return fragment;
        }
    }

}

/*
 * Concrete recovery-phrase screen that inflates fragment_wallet_restore_phrase and fills the
 * PhraseBaseFragment view fields. onCreate registers the fragment with its own ViewInjector and
 * then restores the previous notifier. onViewCreated fires the notifier, and onViewChanged finds
 * the phrase field, both tips and next. It wires next to notifyPhraseListener and each text change
 * to validatePhrase, then resets the input. RestorePhraseBuilder creates instances with builder
 * arguments.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.android.R;

public final class WalletRestorePhraseFragment extends PhraseBaseFragment implements ViewFinder, InjectionTarget {

    private View contentView;
    private final ViewInjector viewNotifier = new ViewInjector();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A superclass view takes precedence; otherwise the phrase layout is inflated without
        // attaching it to the container.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_wallet_restore_phrase, container, false);
        }
        return contentView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Registration binds to the current notifier, so this instance's notifier is installed for
        // the call and the previous one put back after it.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(viewNotifier);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged after contentView is set, so the id lookups find the inflated
        // widgets.
        viewNotifier.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        phraseInput = (TextView) hasViews.findViewById(R.id.phrase);
        createTip = (TextView) hasViews.findViewById(R.id.create_tip);
        restoreTip = (TextView) hasViews.findViewById(R.id.restore_tip);
        // If R.id.next is absent, nextButton stays null and no click handler is set.
        nextButton = hasViews.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Sends the current text to the listener whenever next is clicked. Next is
                    // enabled only while validatePhrase counts twelve words.
                    notifyPhraseListener();
                }
            });
        }
        // The same R.id.phrase view as phraseInput, looked up again so the watcher can be attached
        // to it.
        TextView phraseText = (TextView) hasViews.findViewById(R.id.phrase);
        if (phraseText != null) {
            phraseText.addTextChangedListener(new TextWatcher() {
                @Override
                public final void afterTextChanged(Editable editable) {
                }

                @Override
                public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    // Re-counts the words on every edit, so next toggles as the twelfth word
                    // appears or disappears.
                    validatePhrase();
                }
            });
        }
        // Runs last because it reads phraseInput, createTip and restoreTip, which are assigned
        // above.
        resetInput();
    }

    @Override
    public final View findViewById(int id) {
        // Lookups go through contentView, which is null before creation and after destruction.
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public final void onDestroyView() {
        // Nulled before the superclass teardown so later lookups return null.
        contentView = null;
        super.onDestroyView();
    }

    public static final class RestorePhraseBuilder extends FragmentBuilder<RestorePhraseBuilder, PhraseBaseFragment> {

        @Override
        public PhraseBaseFragment build() {
            // New instances start with restoreMode false and no listener; callers set these public
            // fields.
            final WalletRestorePhraseFragment fragment = new WalletRestorePhraseFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}

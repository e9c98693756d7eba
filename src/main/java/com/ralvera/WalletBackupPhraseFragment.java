package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.android.R;

/**
 * Shows the backup phrase and returns RESULT_OK to the hosting activity when the done button is
 * pressed.
 */
public final class WalletBackupPhraseFragment extends TextLabelFragment implements ViewFinder, InjectionTarget {

    private View contentView;
    private final ViewInjector viewNotifier = new ViewInjector();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_wallet_backup_phrase, container, false);
        }
        return contentView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only for the duration of super.a, then the previous one is
        // restored, so nested fragments created meanwhile register with this fragment's notifier
        // and not an outer one.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(viewNotifier);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // View binding runs here, after the view exists, so findViewById calls in a(ViewFinder) see the
        // inflated layout.
        viewNotifier.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        // label is read by applyText below, so it must be assigned before that call.
        label = (TextView) hasViews.findViewById(R.id.phrase);

        View done = hasViews.findViewById(R.id.done);
        if (done != null) {
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // getActivity() is used without a null check; a click after detach would fail here.
                    Activity activity = getActivity();
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
        }

        applyText();
    }

    @Override
    public final View findViewById(int id) {
        // Returns null once g() has cleared the content view, so lookups after teardown yield null
        // instead of stale views.
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public final void onDestroyView() {
        // Cleared before super.onDestroyView() so no view lookup during teardown reaches the old hierarchy.
        contentView = null;
        super.onDestroyView();
    }

    public static final class BackupPhraseBuilder extends FragmentBuilder<BackupPhraseBuilder, TextLabelFragment> {

        @Override
        public TextLabelFragment build() {
            final WalletBackupPhraseFragment fragment = new WalletBackupPhraseFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}

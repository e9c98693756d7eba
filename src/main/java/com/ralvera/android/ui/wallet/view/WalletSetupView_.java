/*
 * Subclass of WalletSetupView that inflates view_wallet_setup and connects its three clickable
 * views to the create, restore and learn-more handlers. The private constructor registers the view
 * with its own notifier. build() then calls onFinishInflate, which inflates the layout once and
 * triggers onViewChanged. Each lookup is null-checked, so a layout without one of the ids leaves
 * that action unconnected.
 */
package com.ralvera.android.ui.wallet.view;

import android.support.v4.app.Fragment;
import android.view.View;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WalletSetupView_
    extends WalletSetupView
    implements ViewFinder, InjectionTarget
{

    private static final Logger logger = LoggerFactory.getLogger(WalletSetupView_.class);

    private boolean inflated = false;
    private final ViewInjector viewChangedNotifier = new ViewInjector();

    private WalletSetupView_(Fragment fragment, WalletType walletType) {
        super(fragment, walletType);
        // Registration happens while this instance's notifier is current; the previous notifier is
        // restored right after.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(viewChangedNotifier);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public static WalletSetupView build(Fragment fragment, WalletType walletType) {
        WalletSetupView_ view_ = new WalletSetupView_(fragment, walletType);
        view_.onFinishInflate();
        return view_;
    }

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        // Each click handler calls the parent's package-private method and ignores the clicked
        // view.
        View newAccountView = hasViews.findViewById(R.id.new_account);
        if (newAccountView!= null) {
            newAccountView.setOnClickListener(new OnClickListener() {

                @Override
                public final void onClick(View view) {
                    onNewAccountClicked();
                }

            }
            );
        }
        View whatsLinkView = hasViews.findViewById(R.id.whats_link);
        if (whatsLinkView!= null) {
            whatsLinkView.setOnClickListener(new OnClickListener() {

                @Override
                public final void onClick(View view) {
                    onWhatLinkClicked();
                }

            }
            );
        }
        View restoreAccountView = hasViews.findViewById(R.id.restore_account);
        if (restoreAccountView!= null) {
            restoreAccountView.setOnClickListener(new OnClickListener() {

                @Override
                public final void onClick(View view) {
                    onRestoreAccountClicked();
                }

            }
            );
        }
    }

    @Override
    public final void onFinishInflate() {
        // onViewChanged needs the inflated children, so notify must follow inflate; the flag stops
        // a second inflation.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_wallet_setup, this);
            viewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}

/*
 * Subclass of WalletOperationItemView that inflates view_wallet_operation_item and assigns
 * titleView and iconView from it. The constructor registers the view with its own notifier.
 * build() calls onFinishInflate directly, so a view created in code is inflated and wired before
 * it is returned.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class WalletOperationItemView_
    extends WalletOperationItemView
    implements ViewFinder, InjectionTarget
{

    private boolean inflated = false;
    private final ViewInjector viewChangedNotifier = new ViewInjector();

    public WalletOperationItemView_(Context context) {
        super(context);
        // Registration happens while this instance's notifier is current; the previous notifier is
        // restored right after.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(viewChangedNotifier);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public static WalletOperationItemView build(Context context) {
        WalletOperationItemView_ view_ = new WalletOperationItemView_(context);
        view_.onFinishInflate();
        return view_;
    }

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        titleView = ((TextView) hasViews.findViewById(R.id.title));
        iconView = ((ImageView) hasViews.findViewById(R.id.icon));
    }

    @Override
    public final void onFinishInflate() {
        // Guarded by inflated so the layout is added only once, and notified afterwards so the
        // lookups find the children.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_wallet_operation_item, this);
            viewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}

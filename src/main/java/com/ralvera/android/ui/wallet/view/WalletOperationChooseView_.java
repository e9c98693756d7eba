/*
 * Subclass of WalletOperationChooseView that inflates view_wallet_choose_operation, finds the
 * sticky-header list and binds the adapter to it. The constructor is private, so build() is the
 * only way to create one. The constructor registers the view with its own notifier. build() then
 * calls onFinishInflate, which inflates the layout once and triggers onViewChanged.
 */
package com.ralvera.android.ui.wallet.view;

import android.app.Activity;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class WalletOperationChooseView_
    extends WalletOperationChooseView
    implements ViewFinder, InjectionTarget
{

    private boolean inflated = false;
    private final ViewInjector viewChangedNotifier = new ViewInjector();

    private WalletOperationChooseView_(Activity activity, WalletType walletType, WalletOperationType operationType, OperationCallback callback) {
        super(activity, walletType, operationType, callback);
        // Makes this instance's notifier current only for the registration, then restores the
        // previous one.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(viewChangedNotifier);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public static WalletOperationChooseView build(Activity activity, WalletType walletType, WalletOperationType operationType, OperationCallback callback) {
        WalletOperationChooseView_ view_ = new WalletOperationChooseView_(activity, walletType, operationType, callback);
        view_.onFinishInflate();
        return view_;
    }

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        // bindList runs right after this assignment because it uses listView.
        listView = ((StickyListHeadersListView) hasViews.findViewById(R.id.list));
        bindList();
    }

    @Override
    public final void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_wallet_choose_operation, this);
            viewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}

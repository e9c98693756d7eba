/*
 * Subclass of WalletCategoryHeaderView that inflates view_wallet_category_header and assigns
 * categoryNameView from it. The constructor registers the view with its own notifier so that
 * notifyViewChanged reaches onViewChanged. build() calls onFinishInflate directly, because the
 * framework calls it only for views inflated from XML.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.widget.TextView;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class WalletCategoryHeaderView_
    extends WalletCategoryHeaderView
    implements ViewFinder, InjectionTarget
{

    private boolean inflated = false;
    private final ViewInjector viewChangedNotifier = new ViewInjector();

    public WalletCategoryHeaderView_(Context context) {
        super(context);
        // Makes this instance's notifier current only for the registration, then restores the
        // previous one.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(viewChangedNotifier);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public static WalletCategoryHeaderView build(Context context) {
        WalletCategoryHeaderView_ view_ = new WalletCategoryHeaderView_(context);
        view_.onFinishInflate();
        return view_;
    }

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        categoryNameView = ((TextView) hasViews.findViewById(R.id.category_name));
    }

    @Override
    public final void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_wallet_category_header, this);
            viewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}

package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import com.ralvera.android.R;

/**
 * Subclass that inflates the header layout and binds categoryNameView.
 */
public final class WalletCategoryHeaderView_
    extends WalletCategoryHeaderView
    implements HasViews, OnViewChangedListener
{

    private boolean inflated = false;
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    /**
     * Registers with its own notifier, then restores the previous one, so only this view receives
     * its onViewChanged.
     */
    public WalletCategoryHeaderView_(Context context) {
        super(context);
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static WalletCategoryHeaderView build(Context context) {
        WalletCategoryHeaderView_ view_ = new WalletCategoryHeaderView_(context);
        // onFinishInflate is called directly, because this view is built in code rather than
        // inflated from XML.
        view_.onFinishInflate();
        return view_;
    }

    @Override
    public final void onViewChanged(HasViews hasViews) {
        categoryNameView = ((TextView) hasViews.findViewById(R.id.category_name));
    }

    @Override
    public final void onFinishInflate() {
        // The flag prevents re-inflating when the framework later calls onFinishInflate again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_wallet_category_header, this);
            viewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}

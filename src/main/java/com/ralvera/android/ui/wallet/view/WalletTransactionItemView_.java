package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;
import com.ralvera.android.R;

public final class WalletTransactionItemView_ extends WalletTransactionItemView
        implements HasViews, OnViewChangedListener {

    private boolean inflated = false;
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    public WalletTransactionItemView_(Context context) {
        super(context);
        // The instance injector is swapped in only while this view registers, then the previous
        // one is restored, so other views keep theirs.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(this.viewInjector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener)this);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    /**
     * Calls onFinishInflate directly because a view built in code is never inflated from XML, so
     * its children would otherwise stay unbound.
     */
    public static WalletTransactionItemView create(Context context) {
        WalletTransactionItemView_ view = new WalletTransactionItemView_(context);
        view.onFinishInflate();
        return view;
    }

    @Override
    public final void onViewChanged(HasViews viewFinder) {
        this.nameView = ((TextView)viewFinder.findViewById(R.id.name));
        this.dateView = ((TextView)viewFinder.findViewById(R.id.last_updated));
        this.avatarView = ((ImageView)viewFinder.findViewById(R.id.contact_image));
        this.statusView = ((ImageView)viewFinder.findViewById(R.id.transaction_status));
        this.currencyView = ((TextView)viewFinder.findViewById(R.id.currencyView));
    }

    @Override
    public final void onFinishInflate() {
        // The flag makes inflation run once even if onFinishInflate is called again, so child
        // views are not added twice.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.view_wallet_transaction_item, this);
            // Binding runs after the layout is inflated into this view, so findViewById can find
            // the children.
            this.viewInjector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}

/*
 * Builds the row view in code: it inflates the item layout once and fills the inherited view
 * fields by id. The constructor registers this view with its own ViewInjector, swapping it in as
 * the global notifier only for the registration and then restoring the previous one. create calls
 * onFinishInflate right away, and that call inflates the layout and notifies the injector, so
 * onViewChanged assigns the fields. Only after that is bind usable.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class WalletTransactionItemView_ extends WalletTransactionItemView
        implements ViewFinder, InjectionTarget {

    private boolean inflated = false;
    private final ViewInjector viewInjector = new ViewInjector();

    public WalletTransactionItemView_(Context context) {
        super(context);
        // The registration goes to whichever notifier is current, so the previous one is put back
        // afterwards; other views keep registering with their own injectors.
        ViewInjector previousInjector = ViewInjector.replaceNotifier(this.viewInjector);
        ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
        ViewInjector.replaceNotifier(previousInjector);
    }

    public static WalletTransactionItemView create(Context context) {
        WalletTransactionItemView_ view = new WalletTransactionItemView_(context);
        view.onFinishInflate();
        return view;
    }

    @Override
    public final void onViewChanged(ViewFinder viewFinder) {
        // Each cast assumes the layout gives that id to a view of that type; a different type
        // fails here with ClassCastException.
        this.nameView = ((TextView)viewFinder.findViewById(R.id.name));
        this.dateView = ((TextView)viewFinder.findViewById(R.id.last_updated));
        this.avatarView = ((ImageView)viewFinder.findViewById(R.id.contact_image));
        this.statusView = ((ImageView)viewFinder.findViewById(R.id.transaction_status));
        this.currencyView = ((TextView)viewFinder.findViewById(R.id.currencyView));
    }

    @Override
    public final void onFinishInflate() {
        // The flag makes a second call skip inflation and notification, so the layout is never
        // added to this view twice.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.view_wallet_transaction_item, this);
            this.viewInjector.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }
}

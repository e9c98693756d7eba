/*
 * Subclass of WalletPreviewItemView that inflates view_wallet_preview_item and assigns labelView,
 * valueView and arrowView from it. The constructor registers the view with its own notifier.
 * build() calls onFinishInflate directly, so bind() can be used on the returned view at once.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class WalletPreviewItemView_
    extends WalletPreviewItemView
    implements ViewFinder, InjectionTarget
{

    private boolean inflated = false;

    private final ViewInjector viewChangedNotifier = new ViewInjector();

    public WalletPreviewItemView_(Context context) {
        super(context);
        // Makes this instance's notifier current only for the registration, then restores the
        // previous one.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(viewChangedNotifier);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public static WalletPreviewItemView build(Context context) {
        WalletPreviewItemView_ view_ = new WalletPreviewItemView_(context);
        view_.onFinishInflate();
        return view_;
    }

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        labelView = ((TextView) hasViews.findViewById(R.id.label));
        valueView = ((TextView) hasViews.findViewById(R.id.value));
        arrowView = ((ImageView) hasViews.findViewById(R.id.arrow));
    }

    @Override
    public final void onFinishInflate() {
        // The flag prevents a second inflation, and notify must follow inflate so that
        // onViewChanged can find the children.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_wallet_preview_item, this);
            viewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}

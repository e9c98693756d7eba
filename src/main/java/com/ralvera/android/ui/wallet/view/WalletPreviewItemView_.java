package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import com.ralvera.android.R;

/**
 * Subclass that inflates the preview row layout and binds its three views.
 */
public final class WalletPreviewItemView_
    extends WalletPreviewItemView
    implements HasViews, OnViewChangedListener
{

    private boolean inflated = false;

    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    /**
     * Registers its own notifier temporarily, then restores the previous one.
     */
    public WalletPreviewItemView_(Context context) {
        super(context);
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static WalletPreviewItemView build(Context context) {
        WalletPreviewItemView_ view_ = new WalletPreviewItemView_(context);
        // Inflates immediately, so bind can be called on the returned view.
        view_.onFinishInflate();
        return view_;
    }

    @Override
    public final void onViewChanged(HasViews hasViews) {
        labelView = ((TextView) hasViews.findViewById(R.id.label));
        valueView = ((TextView) hasViews.findViewById(R.id.value));
        arrowView = ((ImageView) hasViews.findViewById(R.id.arrow));
    }

    @Override
    public final void onFinishInflate() {
        // The flag prevents a second inflation when onFinishInflate is called again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_wallet_preview_item, this);
            viewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}

/*
 * Builds an overlay view that offers a subscription. Each constructor inflates the overlay layout
 * and fills in the description with the default subscription price. It also wires the learn-more
 * button to the premium description screen. Callers show the overlay with a buy listener and hide
 * it again. The buy button's listener is set only while the overlay is visible.
 */
package com.ralvera.android.ui.movie.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.UiUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.ClickablePanel;
import com.ralvera.ViewUtils;

public class BuyPremiumOverlayView extends LinearLayout implements ClickablePanel {

    public BuyPremiumOverlayView(final Context context) {
        // Each constructor chains down to a super constructor and then to initView, so every
        // construction path inflates the layout.
        this(context, null, 0);
    }

    public BuyPremiumOverlayView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BuyPremiumOverlayView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BuyPremiumOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(final Context context) {
        inflate(context, R.layout.view_buy_premium_overlay, this);

        // The default price is formatted into the short premium description string as its
        // argument.
        final String defaultPrice = UiUtils.getDefaultSubscriptionPrice();

        TextView premiumDescription = ViewUtils.findPremiumDescription(this, TextView.class);
        premiumDescription.setText(getContext().getString(R.string.premium_description_short,
                defaultPrice));

        findViewById(R.id.learn_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                WiperApplication.getInstance().navigator.navigateToPremiumDescription(true);
            }
        });

        // Making the overlay clickable lets it take touch events, so taps on empty parts of it do
        // not reach views underneath.
        setClickable(true);
    }

    /**
     * Sets the buy listener before making the view visible, so the button already responds when
     * the overlay appears.
     */
    public final void show(final OnClickListener l) {
        setOnBuyClickListener(l);

        ViewUtils.setVisibleOrGone(this, true);
    }

    @Override
    public final void hide() {
        // Clears the buy listener when hiding, so the hidden overlay keeps no reference to the
        // caller's listener.
        setOnBuyClickListener(null);

        ViewUtils.setVisibleOrGone(this, false);
    }

    @Override
    public final boolean isShowing() {
        return ViewUtils.isVisible(this);
    }

    public void setOnBuyClickListener(final OnClickListener l) {
        findViewById(R.id.buy_subscription).setOnClickListener(l);
    }
}

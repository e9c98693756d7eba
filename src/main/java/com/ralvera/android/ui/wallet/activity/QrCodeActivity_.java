/*
 * Connects QrCodeActivity to the activity_qr_code layout through the view injector. onCreate makes
 * this activity's injector current around the base onCreate and then sets the layout. The
 * setContentView overloads notify the injector, and the resulting onViewChanged looks up the
 * address text and QR image views and then calls notifyWalletReady.
 */
package com.ralvera.android.ui.wallet.activity;

import org.androidannotations.api.SdkVersionHelper;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QrCodeActivity_
        extends QrCodeActivity
        implements ViewFinder, InjectionTarget
{
    private static final Logger logger = LoggerFactory.getLogger(QrCodeActivity_.class);

    private final ViewInjector viewInjector = new ViewInjector();

    @Override
    public final void onViewChanged(final ViewFinder finder) {
        // Both views are found before notifyWalletReady, so onWalletReady has targets to fill.
        addressView = (TextView) finder.findViewById(R.id.btc_address);
        qrImageView = (ImageView) finder.findViewById(R.id.qr_code);
        notifyWalletReady();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Make this activity's injector current while the base class is created, then put the previous one back.
        final ViewInjector parent = ViewInjector.replaceNotifier(viewInjector);

        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);

        ViewInjector.replaceNotifier(parent);
        // Setting the layout here fires onViewChanged through this activity's own injector.
        setContentView(R.layout.activity_qr_code);
    }

    @Override
    public final boolean onKeyDown(final int keycode, final KeyEvent event) {
        // Below SDK level 5, a first, non-repeated back key press is routed to onBackPressed; the
        // event still reaches the base handler.
        if ((SdkVersionHelper.getSdkInt() < 5) && (keycode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    public final void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(final View view) {
        super.setContentView(view);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(final View view, final ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged(this);
    }
}

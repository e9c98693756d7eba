/*
 * Wires RevealBackupPhraseActivity to the view injector. onCreate makes this activity's injector
 * current around the base onCreate and then sets the activity_wallet_reveal layout. Each
 * setContentView overload notifies the injector after the layout is set, and the resulting
 * onViewChanged calls notifyWalletReady.
 */
package com.ralvera.android.ui.wallet.activity;

import org.androidannotations.api.SdkVersionHelper;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

@SuppressLint("Registered")
public final class RevealBackupPhraseActivity_
    extends RevealBackupPhraseActivity
    implements ViewFinder, InjectionTarget
{

    /**
     * Each instance owns its injector, and it is the current notifier only while the base onCreate
     * runs.
     */
    private final ViewInjector viewInjector = new ViewInjector();

    @Override
    public final void onViewChanged(final ViewFinder finder) {
        notifyWalletReady();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Make this activity's injector current while the base class is created, then put the previous one back.
        final ViewInjector parent = ViewInjector.replaceNotifier(viewInjector);

        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);

        ViewInjector.replaceNotifier(parent);
        // Setting the layout here reaches onViewChanged, so the wallet-ready notification follows
        // the base class's creation.
        setContentView(R.layout.activity_wallet_reveal);
    }

    @Override
    public final boolean onKeyDown(final int keycode, final KeyEvent event) {
        // Below SDK level 5, a first, non-repeated back key press is routed to onBackPressed; the
        // event is still passed on.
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

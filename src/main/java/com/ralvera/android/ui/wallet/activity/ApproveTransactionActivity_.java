/*
 * Launchable form of the approval screen that reads payment, amount and address from intent extras
 * and sets the passcode layout. Extras are read before the base onCreate runs, so onPasscode later
 * sees them. Each setContentView overload tells the injector about the new views, which calls
 * onViewChanged, and onViewChanged signals wallet readiness.
 */
package com.ralvera.android.ui.wallet.activity;

import org.androidannotations.api.SdkVersionHelper;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.ViewFinder;
import com.ralvera.android.R;
import com.ralvera.wallet.data.BitcoinPayment;

import org.bitcoinj.core.Coin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class ApproveTransactionActivity_ extends com.ralvera.android.ui.wallet.activity.ApproveTransactionActivity
        implements ViewFinder, InjectionTarget
{
    private static final Logger log = LoggerFactory.getLogger(ApproveTransactionActivity_.class);

    /**
     * Per-instance injector that the setContentView overloads notify after each layout change.
     */
    private final ViewInjector injector = new ViewInjector();

    /**
     * The body of the public {@code onCreate()} for this injected class.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The injector is installed as the current notifier only while the base onCreate runs, and
        // the previous notifier is restored afterwards.
        ViewInjector previousBinder = ViewInjector.replaceNotifier(injector);
        injectExtras_();
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousBinder);
        // The layout is set only after the base onCreate has created the keypad fragment, so
        // readiness is signalled after the fragment exists.
        setContentView(R.layout.activity_passcode);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below SDK level 5, a first back key press is sent to onBackPressed by hand; the default
        // key handling still runs after it.
        if (SdkVersionHelper.getSdkInt() < 5) {
            if (((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injector.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        injector.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injector.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void onViewChanged(ViewFinder viewFinder) {
        notifyWalletReady();
    }

    @Override
    public final void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent re-reads the extras. Keys that are present overwrite fields, and keys that
        // are absent leave earlier values in place.
        injectExtras_();
    }

    /**
     * Each field is set only if its key is present, so a missing extra leaves that field as it
     * was, which is null on first launch.
     */
    private void injectExtras_() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("com.ralvera.android.payment")) {
                payment = ((BitcoinPayment) extras.getParcelable("com.ralvera.android.payment"));
            }
            if (extras.containsKey("com.ralvera.android.amount")) {
                amount = ((Coin) extras.getSerializable("com.ralvera.android.amount"));
            }
            if (extras.containsKey("com.ralvera.android.address")) {
                address = extras.getString("com.ralvera.android.address");
            }
        }
    }
}

/*
 * Launchable form of the exchange-rates screen that sets its layout after the base onCreate and
 * notifies the injector whenever the content view changes. Unlike the other screens, it registers
 * no view-changed listener, reads no extras and has no onViewChanged.
 */
package com.ralvera.android.ui.wallet.activity;

import org.androidannotations.api.SdkVersionHelper;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.ViewInjector;
import com.ralvera.ViewFinder;
import com.ralvera.android.R;

public final class ExchangeRatesActivity_ extends ExchangeRatesActivity implements ViewFinder {
    private final ViewInjector injector = new ViewInjector();

    /**
     * The body of the public {@code onCreate()} for this injected class.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The injector is the current notifier only during the base onCreate, and the previous one
        // is restored afterwards.
        ViewInjector previousBinder = ViewInjector.replaceNotifier(injector);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousBinder);
        setContentView(R.layout.activity_exchange_rates);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below SDK level 5, a first back key press is sent to onBackPressed by hand before the
        // default handling.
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
        // The activity passes itself as the ViewFinder, since it implements that interface
        // directly.
        injector.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        injector.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injector.notifyViewChanged(this);
    }
}

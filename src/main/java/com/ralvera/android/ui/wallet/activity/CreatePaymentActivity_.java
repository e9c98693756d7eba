/*
 * Launchable form of the amount-entry screen that reads message, recipient and amount from intent
 * extras, sets the amount layout and binds its views. Each setContentView overload notifies the
 * injector, which calls onViewChanged. onViewChanged looks up the views, connects the preview
 * button to requestPayment and then signals wallet readiness, so the base class fills the views
 * only after they are bound.
 */
package com.ralvera.android.ui.wallet.activity;

import org.androidannotations.api.SdkVersionHelper;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.ViewFinder;
import com.ralvera.android.R;
import com.ralvera.android.ui.wallet.view.CurrencyUpdatableView;
import com.ralvera.android.ui.wallet.view.WalletCalculatorView;

import org.bitcoinj.core.Coin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CreatePaymentActivity_ extends CreatePaymentActivity implements ViewFinder, InjectionTarget {
    private static final Logger log = LoggerFactory.getLogger(CreatePaymentActivity_.class);

    private final ViewInjector injector = new ViewInjector();

    /**
     * The body of the public {@code onCreate()} for this injected class.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        ViewInjector previousBinder = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        // Extras are read before the base onCreate and before the layout is set, so the values
        // exist when the views are filled.
        injectExtras_();
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousBinder);
        setContentView(R.layout.activity_wallet_amount);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below SDK level 5, a first back key press is sent to onBackPressed by hand, which
        // cancels the screen.
        if (SdkVersionHelper.getSdkInt() < 5) {
            if (((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // The Up button cancels the same way Back does. Other menu items go to the default
        // handling.
        if ((item.getItemId() == android.R.id.home)) {
            super.cancel();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
        // Views are looked up again on every layout change. findViewById returns null for an id
        // the layout lacks, which is why previewButton is checked before use.
        messageField = ((EditText) viewFinder.findViewById(R.id.custom_message));
        previewButton = ((Button) viewFinder.findViewById(R.id.preview));
        balanceView = ((CurrencyUpdatableView) viewFinder.findViewById(R.id.current_balance));
        calculator = ((WalletCalculatorView) viewFinder.findViewById(R.id.calculatorView));
        imageView = ((ImageView) viewFinder.findViewById(R.id.contact_image));
        nameView = ((TextView) viewFinder.findViewById(R.id.name));
        if (previewButton != null) {
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPayment();
                }
            });
        }
        // Readiness is signalled only after all fields are bound, because filling the header and
        // calculator uses them.
        notifyWalletReady();
    }

    @Override
    public final void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Reads three extras: message, the identifier key into suggestedAddress, and amount. Missing
     * keys leave their fields unchanged.
     */
    private void injectExtras_() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("com.ralvera.android.message")) {
                message = extras.getString("com.ralvera.android.message");
            }
            if (extras.containsKey("com.ralvera.android.identifier")) {
                suggestedAddress = extras.getString("com.ralvera.android.identifier");
            }
            if (extras.containsKey("com.ralvera.android.amount")) {
                amount = ((Coin) extras.getSerializable("com.ralvera.android.amount"));
            }
        }
    }
}

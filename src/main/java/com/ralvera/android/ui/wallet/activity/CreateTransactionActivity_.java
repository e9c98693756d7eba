/*
 * Launchable entry point of the send flow. It reads send method, recipient and amount from intent
 * extras, sets its layout and signals wallet readiness once the layout is in place. A nested
 * Builder puts the send method and recipient into an intent and starts the activity from a support
 * fragment, a platform fragment or a context. The extra keys the Builder writes are the ones
 * injectExtras_ reads, so both sides must change together.
 */
package com.ralvera.android.ui.wallet.activity;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.SdkVersionHelper;
import android.support.v4.app.ActivityCompat;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.ViewFinder;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;

import org.bitcoinj.core.Coin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class CreateTransactionActivity_ extends CreateTransactionActivity implements ViewFinder, InjectionTarget {
    private static final Logger log = LoggerFactory.getLogger(CreateTransactionActivity_.class);

    private final ViewInjector injector = new ViewInjector();

    /**
     * Entry point for callers, which chain withSendMethod and withRecipientAddress before
     * starting.
     */
    public static CreateTransactionActivity_.Builder builder(final Context context) {
        return new CreateTransactionActivity_.Builder(context);
    }

    /**
     * The body of the public {@code onCreate()} for this injected class.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The injector is the current notifier only while the base onCreate runs, and the previous
        // one is restored right after.
        ViewInjector previousBinder = ViewInjector.replaceNotifier(injector);
        // Extras are read before super.onCreate, so send method, recipient and amount are set
        // before the flow starts.
        injectExtras_();
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousBinder);
        // Setting the layout triggers onViewChanged, so readiness is signalled only after onCreate
        // has finished.
        setContentView(R.layout.activity_wallet_create_transaction);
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
        // No views are bound here; the layout change only signals that the wallet is ready.
        notifyWalletReady();
    }

    @Override
    public final void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * The recipient is read from the identifiers key, which is the key withRecipientAddress
     * writes. Absent keys leave their fields unchanged.
     */
    private void injectExtras_() {
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("com.ralvera.android.send.method")) {
                this.sendMethod = ((Properties.PaymentSendMethod)
                        extras.getSerializable("com.ralvera.android.send.method"));
            }
            if (extras.containsKey("com.ralvera.android.identifiers")) {
                this.recipientAddress = extras.getString("com.ralvera.android.identifiers");
            }
            if (extras.containsKey("com.ralvera.android.amount")) {
                this.amount = ((Coin) extras.getSerializable("com.ralvera.android.amount"));
            }
        }
    }

    /**
     * Collects extras into an intent for this activity; each with method returns the builder so
     * calls can be chained.
     */
    public static final class Builder extends ActivityIntentBuilder<CreateTransactionActivity_.Builder> {
        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;


        public Builder(Context context) {
            super(context, CreateTransactionActivity_.class);
        }


        public final CreateTransactionActivity_.Builder withSendMethod(Properties.PaymentSendMethod value) {
            return super.extra("com.ralvera.android.send.method", value);
        }


        public final CreateTransactionActivity_.Builder withRecipientAddress(String value) {
            return super.extra("com.ralvera.android.identifiers", value);
        }

        /**
         * Picks the launcher in order: support fragment, platform fragment, then an Activity
         * context. Any other context uses plain startActivity, which delivers no result for
         * requestCode. Start options are passed only at SDK 16 or higher, except on the
         * ActivityCompat path, which always receives them.
         */
        @Override
        public final void startForResult(int requestCode) {
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    fragment.startActivityForResult(intent, requestCode);
                }
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                if (Build.VERSION.SDK_INT >= 16) {
                    context.startActivity(intent, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
        }
    }
}

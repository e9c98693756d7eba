/*
 * Connects WalletSetupActivity to the activity lifecycle: it reads mode and walletType from intent
 * extras, sets the layout, and receives view-change notifications through a ViewInjector, which
 * onViewChanged forwards to notifyWalletReady. Its IntentBuilder writes the same extra keys that
 * readExtras reads, and picks a fragment, an activity or a plain context to start the screen.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.wallet.view.WalletType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class WalletSetupActivity_
        extends WalletSetupActivity
        implements ViewFinder, InjectionTarget {

    private static final Logger LOG = LoggerFactory.getLogger(WalletSetupActivity_.class);

    /**
     * One helper per activity; every setContentView override reports through it.
     */
    private final ViewInjector injectionHelper = new ViewInjector();

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        notifyWalletReady();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier only for the super.onCreate call and restores the
        // previous one afterwards. Extras are read first so mode and walletType are set before
        // superclass code runs.
        final ViewInjector previousInjector = ViewInjector.replaceNotifier(injectionHelper);
        readExtras();
        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousInjector);
        // Runs after the previous notifier is restored; the override below then notifies through
        // injectionHelper.
        setContentView(R.layout.activity_wallet_setup);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only below SDK level 5, the first press of the back key (not a repeat) is routed to
        // onBackPressed; the event still goes to super in every case.
        if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // The home button uses finishSetup, so the result depends on whether the backup-phrase
        // screen was reached.
        if (item.getItemId() == android.R.id.home) {
            finishSetup();
            res = true;
        }
        else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public final void setIntent(Intent intent) {
        super.setIntent(intent);
        // Re-reads the extras so mode and walletType follow a replaced intent.
        readExtras();
    }

    /**
     * The keys must match IntentBuilder's. A missing key, or a missing extras bundle, leaves the
     * field with its previous value.
     */
    private void readExtras() {
        final Bundle args = getIntent().getExtras();
        if (args != null) {
            final boolean containsKey = args.containsKey("com.ralvera.android.walletType");
            if (containsKey) {
                walletType = (WalletType) args.getSerializable("com.ralvera.android.walletType");
            }
            if (args.containsKey("com.ralvera.android.mode")) {
                mode = (Mode) args.getSerializable("com.ralvera.android.mode");
            }
        }
    }

    public static WalletSetupActivity_.IntentBuilder builder(Context context) {
        return new WalletSetupActivity_.IntentBuilder(context);
    }

    public static final class IntentBuilder
            extends ActivityIntentBuilder<WalletSetupActivity_.IntentBuilder> {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, WalletSetupActivity_.class);
        }

        public final WalletSetupActivity_.IntentBuilder withMode(Mode value) {
            return super.extra("com.ralvera.android.mode", value);
        }

        public final WalletSetupActivity_.IntentBuilder withWalletType(WalletType value) {
            return super.extra("com.ralvera.android.walletType", value);
        }

        /**
         * Picks the launcher in a fixed order: support fragment, then platform fragment, then an
         * Activity context, then plain startActivity, where no result comes back. Launch options
         * are passed to fragments and plain contexts only on JELLY_BEAN or later.
         */
        @Override
        public final void startForResult(int requestCode) {
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            }
            else {
                 if (fragment != null) {
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                         fragment.startActivityForResult(intent, requestCode, lastOptions);
                     }
                     else {
                         fragment.startActivityForResult(intent, requestCode);
                     }
                 }
                 else {
                     if (context instanceof Activity) {
                         ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                     } else {
                         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                             context.startActivity(intent, lastOptions);
                         }
                         else {
                             context.startActivity(intent);
                         }
                     }
                 }
            }
        }
    }
}

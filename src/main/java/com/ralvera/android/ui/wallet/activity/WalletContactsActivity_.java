/*
 * Adds intent-extra reading, view binding, menu inflation and a launch builder to the wallet
 * contact picker. onCreate swaps in this instance's ViewInjector as notifier, registers the
 * activity as listener, reads operationType and walletType from extras, runs the superclass,
 * restores the previous notifier, then sets the contacts layout. That setContentView notifies the
 * injector so actionButton can be bound. Extras must be read before super.onCreate, because the
 * superclass picks its title from operationType there. IntentBuilder writes the same keys
 * readExtras reads.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvera.android.R;
import com.ralvera.android.ui.wallet.view.WalletOperationType;
import com.ralvera.android.ui.wallet.view.WalletType;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class WalletContactsActivity_ extends WalletContactsActivity implements ViewFinder, InjectionTarget {

    private static final Logger logger = LoggerFactory.getLogger(WalletContactsActivity_.class);
    private final ViewInjector viewBinder = new ViewInjector();

    public static WalletContactsActivity_.IntentBuilder builder(Context context) {
        return new WalletContactsActivity_.IntentBuilder(context);
    }

    /**
     * Both enum extras are read by the builder's keys; a missing key leaves its field unchanged,
     * and a missing Bundle leaves both unchanged.
     */
    private void readExtras() {
        Bundle extras_ = this.getIntent().getExtras();

        if (extras_!= null) {
            if (extras_.containsKey("com.ralvera.android.operationType")) {
                this.operationType = ((WalletOperationType) extras_.getSerializable("com.ralvera.android.operationType"));
            }
            if (extras_.containsKey("com.ralvera.android.walletType")) {
                this.walletType = ((WalletType) extras_.getSerializable("com.ralvera.android.walletType"));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        // The action button is the only view bound here; no listener is attached to it.
        this.actionButton = ((Button) hasViews.findViewById(R.id.action_button));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // Views found while this activity's layout is set are reported back to it
        ViewInjector previousViewBinder_ = ViewInjector.replaceNotifier(this.viewBinder);
        ViewInjector.registerOnViewChangedListener(this);

        readExtras();

        super.onCreate(savedInstanceState);

        ViewInjector.replaceNotifier(previousViewBinder_);

        // The layout is set after the notifier is restored; binding still happens because
        // setContentView notifies this instance's own viewBinder.
        this.setContentView(R.layout.activity_contacts);
    }

    /**
     * Called when activity option menu is creating. Inflates menu from resource.
     *
     * @param menu option menu
     * @return {@code true} if menu was populated by items and should be shown, {@code false} otherwise
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The toolbar menu is inflated before super, so the superclass sees these items in the
        // same menu.
        this.getMenuInflater().inflate(R.menu.activity_toolbar, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below SDK level 5 a first Back key-down is sent to onBackPressed, which also runs
        // closeScreen; the key still goes to super.
        if (SdkVersionHelper.getSdkInt()<5) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getRepeatCount() == 0) {
                    this.onBackPressed();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Search and select-all call the picker's own actions, and Up goes through closeScreen so
        // it records the same abandonment as Back; these three return true, anything else goes to
        // super.
        int id = item.getItemId();

        if (id == R.id.menu_search) {
            applySearch();
        } else if (id == R.id.menu_select_all) {
            selectAll();
        } else if(id == android.R.id.home) {
            closeScreen();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies viewBinder, so actionButton is looked up again whenever the
        // content changes.
        this.viewBinder.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        this.viewBinder.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.viewBinder.notifyViewChanged(this);
    }

    @Override
    public final void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads extras so the types follow a replaced intent; already-set titles are not
        // recomputed here.
        readExtras();
    }

    public final static class IntentBuilder extends 
            ActivityIntentBuilder<WalletContactsActivity_.IntentBuilder> {

        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, WalletContactsActivity_.class);
        }

        public final WalletContactsActivity_.IntentBuilder setOperationType(WalletOperationType type) {
            // Stored as a Serializable extra under the key readExtras reads.
            return super.extra("com.ralvera.android.operationType", type);
        }

        public final WalletContactsActivity_.IntentBuilder setWalletType(WalletType walletType) {
            return super.extra("com.ralvera.android.walletType", walletType);
        }

        @Override
        public final void startForResult(int requestCode) {
            // Launch precedence is support fragment, platform fragment, then Activity context via
            // ActivityCompat; a non-Activity context uses startActivity and gets no result.
            // Options go to the platform fragment and plain context only on Jelly Bean and later.
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
        }

    }
}

/*
 * Hosts the wallet operation list. onCreate reads walletType and operationType from extras, makes
 * this instance's ViewInjector the notifier and registers the activity while the superclass runs,
 * then sets the operation layout. That setContentView notifies the injector, and onViewChanged
 * responds by calling showOperationFragment, which sets up the action bar and adds the list
 * fragment. Up finishes the activity directly, and IntentBuilder supplies the extras under the
 * keys readExtras reads.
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

import com.ralvera.android.R;
import com.ralvera.android.ui.wallet.view.WalletOperationType;
import com.ralvera.android.ui.wallet.view.WalletType;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

@SuppressLint("Registered")
public final class WalletOperationActivity_ extends WalletOperationActivity implements ViewFinder, InjectionTarget {

    private final ViewInjector viewBinder = new ViewInjector();

    public static WalletOperationActivity_.IntentBuilder builder(Context context) {
        return new WalletOperationActivity_.IntentBuilder(context);
    }

    /**
     * A missing key leaves its field unchanged, and a missing Bundle leaves both unchanged.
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
        // Action bar setup and the fragment wait until a layout exists, because the fragment is
        // placed in R.id.content from that layout.
        this.showOperationFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // Views found while this activity's layout is set are reported back to it
        ViewInjector previousViewBinder_ = ViewInjector.replaceNotifier(this.viewBinder);
        // Extras are read before super.onCreate and before the layout, so showOperationFragment
        // has both types when it builds the fragment.
        readExtras();
        ViewInjector.registerOnViewChangedListener(this);

        super.onCreate(savedInstanceState);

        ViewInjector.replaceNotifier(previousViewBinder_);
        this.setContentView(R.layout.activity_wallet_operation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below SDK level 5 a first Back key-down is sent to onBackPressed; the key still goes to
        // super.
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
        boolean result_;
        // Up finishes with no result set; other items go to super.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            result_ = true;
        } else {
            result_ = super.onOptionsItemSelected(item);
        }
        return result_;
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView call runs showOperationFragment again, which adds a fragment only
        // when R.id.content holds none.
        this.viewBinder.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        // The other overloads likewise rerun showOperationFragment after the content changes.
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
        // Only the fields change here; a fragment already in R.id.content keeps the types it was
        // built with.
        readExtras();
    }

    public final static class IntentBuilder
            extends ActivityIntentBuilder<WalletOperationActivity_.IntentBuilder>
    {

        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, WalletOperationActivity_.class);
        }

        public final WalletOperationActivity_.IntentBuilder setOperationType(WalletOperationType type) {
            // Stored as a Serializable extra under the key readExtras reads.
            return super.extra("com.ralvera.android.operationType", type);
        }

        public final WalletOperationActivity_.IntentBuilder setWalletType(WalletType walletType) {
            return super.extra("com.ralvera.android.walletType", walletType);
        }

        /**
         * {@inheritDoc}
         */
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

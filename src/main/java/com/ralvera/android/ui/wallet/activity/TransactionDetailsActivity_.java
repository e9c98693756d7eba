/*
 * Opens the transaction details screen: callers build the launch intent with a transaction ID
 * extra, and on creation the activity reads that ID, sets its layout, then binds its views and
 * listeners. onCreate makes this instance's ViewInjector the current notifier and registers the
 * activity as its listener while the superclass runs. It restores the prior notifier and only then
 * sets the layout, so the view lookups in onViewChanged run against the layout just set. The send
 * button confirms via finishOk, a row tap opens details for that position, and Up cancels via
 * finishCancelled.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.avatars.WiperAvatarView;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class TransactionDetailsActivity_
    extends TransactionDetailsActivity
    implements ViewFinder, InjectionTarget
{

    private static final Logger logger = LoggerFactory.getLogger(TransactionDetailsActivity_.class);
    /**
     * Per-instance injector that is the notifier during onCreate and is told about the views after
     * every setContentView overload.
     */
    private final ViewInjector viewBinder = new ViewInjector();

    /**
     * Entry point for launching this screen; the returned builder carries the transaction ID
     * extra.
     */
    public static TransactionDetailsActivity_.IntentBuilder newBuilder(Context context) {
        return new TransactionDetailsActivity_.IntentBuilder(context);
    }

    /**
     * Copies the transaction ID extra into transactionId. With no extras or no key the field keeps
     * its previous value, so a later intent without the key does not clear an earlier ID.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("com.ralvera.android.transactionID")) {
                this.transactionId = extras_.getString("com.ralvera.android.transactionID");
            }
        }
    }

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        // Any lookup yields null if the layout lacks that ID; only the button and the list are
        // null-checked before listeners are attached to them.
        this.senderLabel = ((TextView) hasViews.findViewById(R.id.name_sender));
        this.receiverAvatar = ((WiperAvatarView) hasViews.findViewById(R.id.image_receiver));
        this.detailsList = ((ListView) hasViews.findViewById(R.id.preview_list));
        this.receiverLabel = ((TextView) hasViews.findViewById(R.id.name_receiver));
        this.senderAvatar = ((WiperAvatarView) hasViews.findViewById(R.id.image_sender));
        this.actionButton = ((Button) hasViews.findViewById(R.id.send));
        if (this.actionButton!= null) {
            this.actionButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public final void onClick(View view) {
                    TransactionDetailsActivity_.this.finishOk();
                }

            }
            );
        }
        if (this.detailsList!= null) {
            this.detailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only the row position is forwarded; the clicked view and row id are ignored.
                    TransactionDetailsActivity_.this.openAdvancedDetails(position);
                }

            }
            );
        }
        // Runs last so the wallet-ready handling sees every field assigned and every listener attached.
        this.notifyWalletReady();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Views found while this activity's layout is set are reported back to it
        ViewInjector previousViewBinder_ = ViewInjector.replaceNotifier(this.viewBinder);
        // Registration happens while this instance's injector is the current notifier, so it sits
        // after the swap and before the previous notifier is put back.
        ViewInjector.registerOnViewChangedListener(this);
        // Extras are read before super.onCreate, so transactionId is already set during the
        // superclass's creation work and when the views are bound.
        injectExtras_();
        super.onCreate(savedInstanceState);
        // The previous notifier is put back once the superclass has run; the layout set next still
        // reaches this activity because setContentView notifies this instance's own viewBinder
        // directly.
        ViewInjector.replaceNotifier(previousViewBinder_);
        this.setContentView(R.layout.activity_transaction_preview);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only below SDK level 5 is Back routed by hand to onBackPressed, and only for the first
        // key-down (repeat count 0), so holding the key does not fire it again; the event still
        // goes to super either way.
        if (SdkVersionHelper.getSdkInt()<5) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getRepeatCount() == 0) {
                    this.onBackPressed();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result_;
        // Up cancels through finishCancelled and reports the item handled; every other item is
        // left to super.
        if (item.getItemId() == android.R.id.home) {
            this.finishCancelled();
            result_ = true;
        } else {
            result_ = super.onOptionsItemSelected(item);
        }
        return result_;
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the layout is in place means each replacement of the content rebinds the
        // views and reattaches their listeners.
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
        // Extras are read again after the intent is replaced, so transactionId follows the new
        // intent when it carries the key.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public final static class IntentBuilder
        extends ActivityIntentBuilder<TransactionDetailsActivity_.IntentBuilder>
    {

        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, TransactionDetailsActivity_.class);
        }

        /**
         * Writes under the same key injectExtras_ reads.
         */
        public final TransactionDetailsActivity_.IntentBuilder setTransactionId(String transactionId) {
            return super.extra("com.ralvera.android.transactionID", transactionId);
        }

        @Override
        public final void startForResult(int requestCode) {
            // Launch precedence is support fragment, then platform fragment, then an Activity
            // context through ActivityCompat; any other context falls back to startActivity, which
            // takes no request code, so no result comes back. Launch options reach the platform
            // fragment and plain context only on Jelly Bean and later.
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

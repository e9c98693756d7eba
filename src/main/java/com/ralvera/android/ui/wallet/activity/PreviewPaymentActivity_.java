/*
 * Binds PreviewPaymentActivity to its layout and launch intent. onCreate reads the payment from
 * the intent extras before the base onCreate runs, then sets the layout. Each setContentView
 * notifies the injector, and onViewChanged then looks up the sender and receiver views and the
 * details list, hooks the send button to finishOk, and calls notifyWalletReady. The home item
 * cancels, and a replaced intent reloads the payment.
 */
package com.ralvera.android.ui.wallet.activity;

import org.androidannotations.api.SdkVersionHelper;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.avatars.WiperAvatarView;
import com.ralvera.wallet.data.BitcoinPayment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class PreviewPaymentActivity_
    extends PreviewPaymentActivity
    implements ViewFinder, InjectionTarget
{
    private static final Logger logger = LoggerFactory.getLogger(PreviewPaymentActivity_.class);

    private final ViewInjector viewInjector = new ViewInjector();

    /**
     * Leaves payment unchanged when the intent has no extras or no payment key, so an earlier
     * value, or null, remains.
     */
    private void injectExtras() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("com.ralvera.android.payment")) {
                payment = (BitcoinPayment) extras.getParcelable("com.ralvera.android.payment");
            }
        }
    }

    @Override
    public final void onViewChanged(final ViewFinder finder) {
        receiverLabel = (TextView) finder.findViewById(R.id.name_receiver);
        senderAvatar = (WiperAvatarView) finder.findViewById(R.id.image_sender);
        senderLabel = (TextView) finder.findViewById(R.id.name_sender);
        receiverAvatar = (WiperAvatarView) finder.findViewById(R.id.image_receiver);
        detailsList = (ListView) finder.findViewById(R.id.preview_list);

        final View sendButton = finder.findViewById(R.id.send);
        // findViewById returns null when the layout has no view with that id, so the listener is
        // set only when the button exists.
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(final View v) {
                    finishOk();
                }

            });
        }

        // Called last so every view field above is assigned before the wallet-ready path can use
        // it.
        notifyWalletReady();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Make this activity's injector current while the base class is created, then put the previous one back.
        final ViewInjector parent = ViewInjector.replaceNotifier(viewInjector);

        ViewInjector.registerOnViewChangedListener(this);
        // Extras are read before the base onCreate, so payment is already set if the base class
        // uses it during creation.
        injectExtras();
        super.onCreate(savedInstanceState);

        ViewInjector.replaceNotifier(parent);
        // This call reaches onViewChanged through the injector, so the view fields are set only
        // from here on.
        setContentView(R.layout.activity_transaction_preview);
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
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        // The action bar's home item finishes the preview as cancelled and consumes the event.
        if (item.getItemId() == android.R.id.home) {
            finishCancelled();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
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

    @Override
    public final void setIntent(final Intent newIntent) {
        super.setIntent(newIntent);

        // A new intent may carry a different payment, so the extras are read again.
        injectExtras();
    }

}

/*
 * Lists the wallet operations available for sending or receiving and dispatches the user's choice.
 * The constructor picks the operation list by operationType and builds the adapter. bindList needs
 * listView to be assigned already; it attaches the adapter and makes this view the click listener.
 * A click looks up the operation and records an analytics event for the payment method. It then
 * opens the contacts screen for WIPER, or calls the matching OperationCallback method for the
 * clipboard and QR choices.
 */
package com.ralvera.android.ui.wallet.view;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.google.common.collect.Lists;
import com.ralvera.AnalyticsEvents;
import com.ralvera.MixpanelTracker;
import com.ralvera.WalletOperationAdapter;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.wallet.activity.WalletContactsActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WalletOperationChooseView extends RelativeLayout implements AdapterView.OnItemClickListener {

    private final Activity activity;
    private final WalletOperationAdapter adapter;
    private final MixpanelTracker analytics = new MixpanelTracker();
    private final WalletType walletType;
    private final WalletOperationType operationType;
    private final OperationCallback callback;

    protected StickyListHeadersListView listView;

    public WalletOperationChooseView(Activity activity, WalletType walletType, WalletOperationType operationType, OperationCallback callback) {
        super(activity);
        this.activity = activity;
        this.walletType = walletType;
        this.operationType = operationType;
        this.callback = callback;
        
        // RECEIVE uses receiveOperations (clipboard and QR code). SEND gets a fresh list of all
        // constants in declaration order, with WIPER first.
        adapter = new WalletOperationAdapter(activity, operationType,
            operationType == WalletOperationType.RECEIVE 
                ? WalletOperation.receiveOperations
                : Lists.newArrayList(WalletOperation.values()));
    }

    protected final void bindList() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If the adapter yields no operation for the position, the click is ignored.
        WalletOperation operation = adapter.getOperation(position);
        if (operation == null) return;

        switch (operation) {
            // WIPER logs a payment to a contact whatever the operationType, and passes both the
            // wallet type and the operation type on to the contacts screen.
            case WIPER:
                analytics.onEvent(AnalyticsEvents.paymentInitiated(Properties.PaymentSendMethod.TO_CONTACT, Properties.PaymentInitiatedFrom.WALLET));
                WalletContactsActivity.start(activity, walletType, operationType);
                break;
            case CLIPBOARD:
                // Any type other than SEND is handled as receive. callback is called without a
                // null check, so a chooser that offers clipboard or QR needs a non-null callback.
                if (operationType == WalletOperationType.SEND) {
                    analytics.onEvent(AnalyticsEvents.paymentInitiated(Properties.PaymentSendMethod.ADDRESS_PASTE, Properties.PaymentInitiatedFrom.WALLET));
                    callback.onPasteSend();
                } else {
                    analytics.onEvent(AnalyticsEvents.receivePaymentInitiated(Properties.RecieveInitiatedFrom.ADDRESS_COPY));
                    callback.onCopyReceive();
                }
                break;
            case QR_CODE:
                if (operationType == WalletOperationType.SEND) {
                    analytics.onEvent(AnalyticsEvents.paymentInitiated(Properties.PaymentSendMethod.QR_CODE, Properties.PaymentInitiatedFrom.WALLET));
                    callback.onQrSend();
                } else {
                    analytics.onEvent(AnalyticsEvents.receivePaymentInitiated(Properties.RecieveInitiatedFrom.QR_CODE));
                    callback.onQrReceive();
                }
                break;
        }

    }

    /**
     * Carries out the choices that don't go through contacts; each method matches one operation in
     * one direction.
     */
    public static interface OperationCallback {
        void onQrSend();
        void onQrReceive();
        void onCopyReceive();
        void onPasteSend();
    }
}

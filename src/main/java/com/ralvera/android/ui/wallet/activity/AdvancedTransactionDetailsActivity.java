/*
 * Shows a transaction's status, id, sender and receiver as plain text; its subclass fills the
 * values from the intent and finds the views.
 */
package com.ralvera.android.ui.wallet.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.WiperActivity;

@SuppressLint("Registered")
public class AdvancedTransactionDetailsActivity extends WiperActivity {

    protected TextView statusView;
    protected TextView idView;
    protected TextView fromView;
    protected TextView toView;


    protected String transactionId;
    protected String transactionStatus;
    protected String transactionFrom;
    protected String transactionTo;

    /**
     * Passes the four values as intent extras through the subclass's builder; a negative request
     * code asks for no result.
     */
    public static void start(Context context,
                             String transactionId,
                             String status,
                             String from,
                             String to) {
        AdvancedTransactionDetailsActivity_.newBuilder(context).transactionId(transactionId).transactionStatus(status).transactionFrom(from).transactionTo(to).startForResult(-1);
    }

    /**
     * Must run after the four text views are found and the extras read; it copies each string into
     * its view and sets a custom up indicator.
     */
    protected final void bindViews() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setHomeAsUpIndicator(R.drawable.ic_b_white);

        statusView.setText(transactionStatus);
        idView.setText(transactionId);
        fromView.setText(transactionFrom);
        toView.setText(transactionTo);
    }
}

/*
 * Runs a three-step send by chaining child activities: amount entry with code 715, preview with
 * code 717 and passcode approval with code 301. It keeps the payment and the last amount result
 * between steps. Cancelling approval goes back to preview, cancelling preview goes back to amount
 * entry, and cancelling amount entry records where the user stopped and ends the flow. A
 * successful approval records the outcome and finishes with RESULT_OK.
 */
package com.ralvera.android.ui.wallet.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.ralvera.UiUtils;
import com.ralvera.Preconditions;
import com.ralvera.StringUtils2;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.wallet.data.BitcoinPayment;

import org.bitcoinj.core.Coin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class CreateTransactionActivity extends AbstractWalletActivity {
    private static final Logger log = LoggerFactory.getLogger(CreateTransactionActivity.class);

    protected String recipientAddress;
    protected Coin amount;
    protected Properties.PaymentSendMethod sendMethod;

    /**
     * Last successful result from amount entry; it pre-fills amount and message when that step is
     * opened again.
     */
    private Intent resultIntent;
    private BitcoinPayment payment;
    /**
     * Moves from AMOUNT to PREVIEW to PASSCODE as each step succeeds, and is reported when amount
     * entry is cancelled.
     */
    private Properties.PaymentAbandonedAt abandonedAt = Properties.PaymentAbandonedAt.AMOUNT;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_b_white);
    }

    /**
     * The memo flag is true only when the payment has a non-blank memo. The bitcoin-focus flag
     * defaults to false when amount entry has not yet returned.
     */
    private void recordAbandonment(boolean closedManualy, Properties.PaymentAbandonedAt abandonedAt) {
        trackEvent(UiUtils.createPaymentInfo(wallet.settings, this.sendMethod,
                abandonedAt, closedManualy, false,
                payment != null && StringUtils2.isNotBlank(payment.memo),
                resultIntent != null && resultIntent.getBooleanExtra("com.ralvera.android.btcAmountFocus", false)));
    }

    private void startCreatePayment() {
        final Intent intent = new Intent(this, CreatePaymentActivity_.class);
        intent.putExtra("com.ralvera.android.identifier", recipientAddress);
        final Coin amount;
        // The first time, the amount comes from the launch extras and the message is empty. When
        // the step is opened again, both come from the last amount result, so the user's entry is
        // kept.
        if (resultIntent == null) {
            amount = this.amount;
        } else {
            amount = (Coin) resultIntent.getSerializableExtra("com.ralvera.android.amount");
        }
        intent.putExtra("com.ralvera.android.amount", amount);
        intent.putExtra("com.ralvera.android.message", resultIntent == null ? "" : resultIntent.getStringExtra
                ("com.ralvera.android.message"));
        startActivityForResult(intent, 715);
    }

    private void openPreview() {
        final Intent intent = new Intent(this, PreviewPaymentActivity_.class);
        intent.putExtra("com.ralvera.android.payment", payment);
        startActivityForResult(intent, 717);
    }

    @Override
    protected final void onWalletReady() {
        // The flow starts at amount entry once the wallet is ready.
        startCreatePayment();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Example: cancelling preview (717) reopens amount entry and returns without finishing.
        // Cancelling amount entry (715) records the abandonment and falls through to finish, as
        // does any other request code.
        if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 301:
                    openPreview();
                    return;
                case 715:
                    recordAbandonment(false, abandonedAt);
                    break;
                case 717:
                    startCreatePayment();
                    return;
            }
            finish();
        } else {
            switch (requestCode) {
                case 715:
                    abandonedAt = Properties.PaymentAbandonedAt.PREVIEW;

                    resultIntent = intent;
                    // An OK result from amount entry must carry a payment; checkNotNull throws if
                    // it is missing.
                    payment = Preconditions.checkNotNull((BitcoinPayment) intent.getParcelableExtra("com.ralvera.android.payment"));
                    openPreview();
                    return;

                case 717:
                    abandonedAt = Properties.PaymentAbandonedAt.PASSCODE;

                    final Intent approve = new Intent(this, ApproveTransactionActivity_.class);
                    approve.putExtra("com.ralvera.android.payment", payment);
                    startActivityForResult(approve, 301);
                    return;
            }
            // Reached after a successful approval (301) or an OK result with any other code. It
            // records with NA and closes with RESULT_OK.
            recordAbandonment(true, Properties.PaymentAbandonedAt.NA);
            setResult(RESULT_OK);
            finish();
        }
    }

}

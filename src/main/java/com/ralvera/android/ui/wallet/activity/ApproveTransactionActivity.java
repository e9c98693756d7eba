/*
 * Asks for the wallet passcode and, once it is entered, derives a key, checks it against the
 * wallet and sends either a prepared payment or one built from a raw amount and address. onCreate
 * installs the keypad fragment with this activity as its listener, and onWalletReady gives the
 * fragment the wallet. onPasscode starts the send, and handleSuccess or handleError records the
 * analytics outcome and decides whether the activity closes. The payment, amount and address
 * fields are filled from intent extras before onCreate runs, and if all three are null the
 * activity cancels as soon as a passcode arrives.
 */
package com.ralvera.android.ui.wallet.activity;

import com.google.common.util.concurrent.SettableFuture;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.google.common.base.Optional;
import com.ralvera.UiUtils;
import com.ralvera.AnalyticsEvents;
import com.ralvera.ChatDataSource;
import org.spongycastle.crypto.params.KeyParameter;
import com.ralvera.FeeCalculator;
import com.ralvera.SendPaymentCallback;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.MainThreadExecutor;
import com.ralvera.PasscodeBaseFragment;
import com.ralvera.PasscodeKeypadFragment;
import com.ralvera.StringUtils2;
import com.ralvera.Transaction2;
import com.ralvera.TransactionParties;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.core.struct.TAccount;
import com.ralvera.wallet.data.BitcoinPayment;

import java.util.Collections;
import java.util.Set;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.InsufficientMoneyException;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.utils.MonetaryFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class ApproveTransactionActivity extends AbstractWalletActivity implements PasscodeBaseFragment.PasscodeListener {
    private static final Logger log = LoggerFactory.getLogger(ApproveTransactionActivity.class);

    /**
     * Prepared payment; when non-null it decides the path, so the FeeCalculator is built from it
     * and the transaction goes out through send().
     */
    protected BitcoinPayment payment;

    /**
     * Amount for the raw path; read only when payment is null, where it is passed to
     * createPayment.
     */
    protected Coin amount;

    /**
     * Recipient for the raw path; handleSuccess also uses it to look up a contact when payment is
     * null.
     */
    protected String address;

    /**
     * Kept so that a wrong passcode can reset the keypad with shakeAndReset instead of closing the
     * screen.
     */
    private PasscodeKeypadFragment fragment;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        fragment = PasscodeKeypadFragment.create();
        // The listener is set before the fragment is committed, so onPasscode calls reach this
        // activity.
        fragment.listener = this;
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    @Override
    protected final void onWalletReady() {
        // Relies on the fragment created in onCreate, so this must not run before onCreate.
        fragment.setWalletService(wallet);
    }

    /**
     * A KeyCrypterException is treated as a wrong passcode and keeps the screen open for another
     * try. Any other error closes the screen with RESULT_CANCELED after the wallet error has been
     * shown.
     */
    private void handleError(Throwable error) {
        log.error("Failed to send transaction: ", error);
        trackOutcome(false, error);

        UiUtils.showWalletError(error);

        if (error instanceof KeyCrypterException) {
            fragment.shakeAndReset();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * When the recipient is a known contact, posts the transaction hash to them as a BTC
     * attachment with the memo, then closes with RESULT_OK in every case.
     */
    private void handleSuccess(Transaction transaction) {
        log.info("transaction sent successfully, {}", transaction.toString());
        trackOutcome(true, null);


        // Takes the address from the prepared payment if there is one, otherwise from the raw
        // address field.
        final String address = payment == null ? this.address : payment.getAddress().toString();

        final Optional<TAccount> paymentAccount = TransactionParties.findContact(address);

        if (paymentAccount.isPresent()) {
            final TAccount account = paymentAccount.get();

            final Transaction2 attachment = new Transaction2();
            attachment.setCurrency(MonetaryFormat.CODE_BTC);
            attachment.setID(transaction.getHashAsString());

            final Set attachments = Collections.singleton(attachment);
            UiUtils.sendMediaToAccount(this, account, Optional.fromNullable(transaction.getMemo()),
                    Collections.emptyList(), attachments);
            // The chat with the contact is opened only on the prepared-payment path, not for a raw
            // amount and address.
            if (payment != null) {
                UiUtils.openChatWithAccount(this, account);
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Maps the error to a failure reason. InsufficientMoneyException gives INSUFFICIENT_FOUNDS,
     * any other non-null error gives REJECTED, and null gives NONE, which is what handleSuccess
     * passes.
     */
    private void trackOutcome(boolean success, Throwable error) {
        Properties.PaymentFailureReason failureReason = Properties.PaymentFailureReason.NONE;

        if (error instanceof InsufficientMoneyException) {
            failureReason = Properties.PaymentFailureReason.INSUFFICIENT_FOUNDS;
        } else if (error != null) {
            failureReason = Properties.PaymentFailureReason.REJECTED;
        }

        trackEvent(AnalyticsEvents.paymentResult(success, failureReason));

    }


    @Override
    public final void onPasscode(final CharSequence passcode) {
        // The payment proceeds if any one of the three fields is set; for example, an address
        // alone passes this check.
        if (this.payment == null && this.address == null && this.amount == null) {
            log.error("No payment provided!");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        final ChatDataSource wallet = this.wallet;
        final BitcoinPayment payment = this.payment;
        // With no prepared payment the calculator is built over an empty payment and is used only
        // to create the payment from amount and address.
        final FeeCalculator feeCalculator = payment == null ? FeeCalculator.create(wallet,
                BitcoinPayment.empty()) : FeeCalculator.create(wallet, payment);

        ListenableFuture<KeyParameter> future;

        final String passcodeString = passcode.toString();
        // A key is derived only for an encrypted wallet with a non-empty passcode. Otherwise a
        // null key goes on to checkAESKey.
        if (feeCalculator.wallet.isEncrypted() && StringUtils2.isNotEmpty(passcodeString)) {
            future = feeCalculator.service.walletManager.deriveKey(passcodeString);
        } else {
            future = Futures.immediateFuture((KeyParameter) null);
        }

        // Callbacks run on the main thread, so the fragment calls, setResult and finish all happen
        // on the UI thread.
        Futures.addCallback(future, new FutureCallback<KeyParameter>() {
            @Override
            public void onSuccess(KeyParameter derivedKey) {
                // If the key does not match, the keypad shakes and resets, and the activity stays
                // open without sending.
                if (!ApproveTransactionActivity.this.wallet.getWallet().checkAESKey(derivedKey)) {
                    fragment.shakeAndReset();
                    return;
                }
                if (ApproveTransactionActivity.this.payment == null) {
                    // On the raw path, createPayment feeds SendPaymentCallback with the derived
                    // key, and that callback completes result. The second callback then sends the
                    // outcome to handleSuccess or handleError on the main thread.
                    SettableFuture<Transaction> result = SettableFuture.create();
                    Futures.addCallback(feeCalculator.createPayment(amount, address, ""), new SendPaymentCallback(feeCalculator, result,
                            derivedKey));
                    Futures.addCallback(result, new FutureCallback<Transaction>() {
                        @Override
                        public void onSuccess(Transaction transaction) {
                            handleSuccess(transaction);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            handleError(error);
                        }
                    }, MainThreadExecutor.getInstance());
                } else {
                    // On the prepared path, send runs synchronously here, and any Throwable from
                    // it is sent to handleError.
                    try {
                        final Transaction transaction = feeCalculator.send(derivedKey);
                        handleSuccess(transaction);
                    } catch (Throwable error) {
                        handleError(error);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // If key derivation fails, it is only logged, and the activity stays open on the
                // keypad.
                log.error("Failed to send transaction: ", e);
            }
        }, MainThreadExecutor.getInstance());
    }
}

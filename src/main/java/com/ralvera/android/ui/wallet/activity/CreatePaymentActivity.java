/*
 * Lets the user enter an amount and a message for one recipient, shows the recipient's name,
 * avatar and the wallet balance, and returns a validated BitcoinPayment to the caller.
 * onWalletReady sets up the calculator, looks up the recipient among contacts and draws the
 * header. onValidityChanged enables the preview button only while the amount is valid.
 * requestPayment builds the payment and, on success, finishes with RESULT_OK and the payment and
 * inputs as extras. Back or cancel finishes with RESULT_CANCELED.
 */
package com.ralvera.android.ui.wallet.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.AddressBook;
import com.ralvera.AddressBookItem;
import com.ralvera.AddressParser;
import com.ralvera.AvatarDrawableFactory;
import com.ralvera.CollectionUtils;
import com.ralvera.FeeCalculator;
import com.ralvera.FlakeId;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.Futures;
import com.ralvera.MainThreadExecutor;
import com.ralvera.OptionalUtils;
import com.ralvera.StringUtils2;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.ui.wallet.view.CurrencyUpdatableView;
import com.ralvera.android.ui.wallet.view.WalletCalculatorView;
import com.ralvera.wallet.data.BitcoinPayment;

import org.bitcoinj.core.Coin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreatePaymentActivity extends AbstractWalletActivity implements WalletCalculatorView.AmountCallback {
    private static final Logger log = LoggerFactory.getLogger(CreatePaymentActivity.class);

    /**
     * Both static fields are read from the application instance when the class loads, so that
     * instance must already exist.
     */
    private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;
    private static final AddressBook addressBook = WiperApplication.getInstance().addressBook;



    /**
     * Recipient address from the launch extras; it is also parsed to find a matching contact.
     */
    protected String suggestedAddress;
    protected Coin amount;
    protected String message;

    protected TextView nameView;
    protected ImageView imageView;
    protected EditText messageField;
    protected CurrencyUpdatableView balanceView;
    protected WalletCalculatorView calculator;
    protected Button previewButton;

    /**
     * Stays absent until onWalletReady finds a contact whose wallet matches suggestedAddress.
     */
    private Optional<AddressBookItem> contact = Optional.absent();


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds the avatar from whatever text nameView holds, so it must be called after the name has
     * been set.
     */
    private Drawable fallbackAvatar() {
        return AvatarDrawableFactory.createAvatar(nameView.getText(), imageView);
    }

    @Override
    protected final void onWalletReady() {
        balanceView.setPrefix(getString(R.string.wallet_balance_label));

        calculator.setup(this, wallet, amount);
        calculator.setCallback(this);
        // Parses suggestedAddress and searches the friends that have wallets. A null result
        // becomes an absent Optional.
        contact = Optional.fromNullable(CollectionUtils.find(addressBook.friendsWithWallet, AddressParser.create(suggestedAddress)));

        // The name shows the contact's display name if one was found, otherwise the raw address if
        // it is not blank, and is otherwise left unchanged.
        if (contact.isPresent()) {
            nameView.setText(contact.get().getDisplayName());
        } else if (StringUtils2.isNotBlank(suggestedAddress)) {
            nameView.setText(suggestedAddress);
        }

        if (contact.isPresent()) {
            final Optional<Uri> photoUri = OptionalUtils.flatten(contact
                    .transform(AddressBookItem.PHOTO_URI_FIELD_GETTER));
            final Optional<FlakeId> avatarId = contact.get().getAvatarId();

            // Tries the contact's photo URI and avatar id, and uses the generated fallback avatar
            // when neither loads.
            imageLoader.load(imageView, photoUri, avatarId, fallbackAvatar());
        } else {
            imageView.setImageDrawable(fallbackAvatar());
        }

        // Sets the button's starting state from the calculator, because the callback may not fire
        // until the amount changes.
        onValidityChanged(calculator.isAmountValid());
        messageField.setText(message);
    }

    @Override
    public final void onValidityChanged(boolean isValid) {
        ViewUtils.setEnabledView(previewButton, isValid);
    }


    /**
     * Builds the payment with a FeeCalculator over an empty payment. If that fails, the error is
     * only logged and the screen stays open.
     */
    protected final void requestPayment() {
        log.info("suggested btc address is: {}", suggestedAddress);

        Futures.addCallback(FeeCalculator.create(wallet, BitcoinPayment.empty())
                .createPayment(calculator.getAmount(), suggestedAddress, messageField.getText().toString()),
                new FutureCallback<BitcoinPayment>() {
                    @Override
                    public void onSuccess(final BitcoinPayment payment) {
                        final Intent intent = new Intent();
                        intent.putExtra("com.ralvera.android.payment", payment);
                        intent.putExtra("com.ralvera.android.amount", calculator.getAmount());
                        intent.putExtra("com.ralvera.android.message", messageField.getText().toString());
                        // Whether the bitcoin field had focus is returned too; the caller reads it
                        // for analytics.
                        intent.putExtra("com.ralvera.android.btcAmountFocus", calculator.bitcoinFocused);

                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailure(final Throwable exception) {
                        log.error("payment validation failed: ", exception);
                    }
                }, MainThreadExecutor.getInstance());
    }

    final void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Back always cancels, so the caller gets RESULT_CANCELED and no payment.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }
}

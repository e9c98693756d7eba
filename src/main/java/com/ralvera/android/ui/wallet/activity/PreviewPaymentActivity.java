/*
 * Shows a summary of a payment before it is sent, filling the base details screen from the payment
 * field. The avatar is taken from the contact when one is present, and otherwise only a generated
 * avatar built from an empty name is used. The list rows show the amount, the fee, the total, the
 * balance left after sending, and the payment's message.
 */
package com.ralvera.android.ui.wallet.activity;

import android.annotation.SuppressLint;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.AddressBookItem;
import com.ralvera.AvatarDrawableFactory;
import com.ralvera.FeeCalculator;
import com.ralvera.FlakeId;
import com.ralvera.OptionalUtils;
import com.ralvera.wallet.data.BitcoinPayment;
import com.ralvera.wallet.ui.PreviewListItem;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.bitcoinj.core.Coin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class PreviewPaymentActivity extends AbstractDetailsActivity {
    private static final Logger logger = LoggerFactory.getLogger(PreviewPaymentActivity.class);

    /**
     * Filled from the launching intent's extras by PreviewPaymentActivity_; getCounterpartyAddress
     * and getPreviewItems dereference it, so it must be set before they run.
     */
    protected BitcoinPayment payment;

    /**
     * Returns an empty string when no contact is present, so the avatar factory is always given a
     * label.
     */
    private String getContactName() {
        final String name;
        if (contact.isPresent()) {
            name = contact.get().getDisplayName();
        } else {
            name = "";
        }
        return name;
    }

    @Override
    protected final void bindAvatar(final ImageView avatarView) {
        if (contact.isPresent()) {
            final Optional uri = OptionalUtils.flatten(contact.transform(AddressBookItem.PHOTO_URI_FIELD_GETTER));
            final Optional<FlakeId> avatarId = contact.get().getAvatarId();
            imageLoader.load(avatarView, uri, avatarId, AvatarDrawableFactory.createAvatar(getContactName(), avatarView));

        } else {
            // Without a contact the loader gets no photo URI and no avatar id, only the avatar
            // created from the empty name.
            imageLoader.load(avatarView, Optional.absent(), Optional.<FlakeId>absent(), AvatarDrawableFactory.createAvatar(getContactName(), avatarView));
        }
    }

    @Override
    protected final boolean isIncoming() {
        // A preview is of the user's own payment, so it is never incoming.
        return false;
    }

    @Override
    protected final String getCounterpartyAddress() {
        return payment.getAddress().toString();
    }

    @Override
    protected final String getCounterpartyLabel() {
        return getCounterpartyName();
    }

    @Override
    protected final List<Pair<PreviewListItem, String>> getPreviewItems() {
        // The remaining balance is the current balance minus the amount plus the fee; for example,
        // a balance of 100000 with an amount of 60000 and a fee of 1000 gives a total of 61000 and
        // 39000 remaining.
        final FeeCalculator fees = FeeCalculator.create(wallet, payment);
        final Coin amount = payment.getAmount();
        final Coin fee = fees.calculate(payment);
        final Coin total = amount.add(fee);
        final Coin remaining = wallet.walletController.getBalance().subtract(total);
        final String customMessage = payment.message;

        return ImmutableList.<Pair<PreviewListItem, String>>builder()
            .add(Pair.<PreviewListItem, String>of(PreviewListItem.AMOUNT, formatCoin(amount)))
            .add(Pair.<PreviewListItem, String>of(PreviewListItem.FEE, formatCoinOrFiat(fee, false)))
            .add(Pair.<PreviewListItem, String>of(PreviewListItem.TOTAL, formatCoin(total)))
            .add(Pair.<PreviewListItem, String>of(PreviewListItem.REMAINING_BALANCE, formatCoin(remaining)))
            .add(Pair.<PreviewListItem, String>of(PreviewListItem.CUSTOM_MESSAGE, customMessage))
            .build();
    }

}

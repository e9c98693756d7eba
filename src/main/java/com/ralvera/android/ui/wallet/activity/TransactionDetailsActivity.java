/*
 * Shows the details of one wallet transaction, found by the hash in transactionId when the views
 * are populated. The counterparty's avatar and label come from the matching account and address
 * book contact when these exist, with addresses or empty strings as fallbacks. The anonymize mode
 * ALWAYS shows the address as the label. Choosing the advanced details row opens
 * AdvancedTransactionDetailsActivity with the hash, the confidence and both addresses.
 */
package com.ralvera.android.ui.wallet.activity;

import com.ralvera.core.struct.TAccountFull;
import org.bitcoinj.core.Sha256Hash;
import android.annotation.SuppressLint;
import android.widget.Button;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.AddressBookItem;
import com.ralvera.AvatarDrawableFactory;
import com.ralvera.FlakeId;
import com.ralvera.OptionalUtils;
import com.ralvera.Preconditions;
import com.ralvera.StringUtils2;
import com.ralvera.TransactionParties;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.wallet.ui.PreviewListItem;
import com.ralvera.wallet.util.AnonymizeTransaction;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionConfidence;
import org.bitcoinj.core.Wallet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class TransactionDetailsActivity extends AbstractDetailsActivity {
    private static final Logger logger = LoggerFactory.getLogger(TransactionDetailsActivity.class);

    /**
     * populateViews always hides this button.
     */
    protected Button actionButton;
    /**
     * Set in populateViews; the getters below dereference it, so they rely on populateViews having
     * run first.
     */
    private Transaction transaction;
    protected String transactionId;

    /**
     * Prefers the contact's display name, then the counterparty account's name, and returns an
     * empty string when neither exists.
     */
    private String getAvatarLabel() {
        final String name;
        if (contact.isPresent()) {
            name = contact.get().getDisplayName();
        } else {
            final Optional<TAccountFull> account = TransactionParties.findTransactionCounterparty(wallet, transaction.getHashAsString());
            name = account.isPresent() ? account.get().getName() : "";
        }
        return name;
    }

    /**
     * Only the advanced details row reacts, and only once the transaction is loaded; taps on other
     * rows do nothing.
     */
    protected final void openAdvancedDetails(final int position) {
        final Pair<PreviewListItem, String> item = adapter.getItem(position);

        if ((item.getLeft() == PreviewListItem.ADVANCED_DETAILS) && transaction != null) {
            final Transaction tx = transaction;

            final TransactionConfidence confidence = tx.getConfidence();
            String confidenceString;
            // A BUILDING transaction is labelled with the confirmed string followed by the chain
            // height it appeared at; for example, height 500000 gives the confirmed text then
            // 500000. Other types show their enum name in lower case, such as pending.
            if (confidence.getConfidenceType() == TransactionConfidence.ConfidenceType.BUILDING) {
                confidenceString = getString(R.string.wallet_details_confirmed) + confidence.getAppearedAtChainHeight();
            } else {
                confidenceString = confidence.getConfidenceType().name().toLowerCase();
            }

            final Address sender = TransactionParties.getSenderAddress(tx);
            final Address receiver = TransactionParties.getReceiverAddress(tx, wallet.getWallet());
            // Missing addresses become empty strings, so the next screen always gets non-null
            // values.
            final String senderAddress = sender == null ? "" : sender.toString();
            final String receiverAddress = receiver == null ? "" : receiver.toString();

            AdvancedTransactionDetailsActivity.start(this, tx.getHashAsString(), confidenceString, senderAddress, receiverAddress);
        }
    }

    /**
     * Finds the counterparty account, then a contact matching its email, phone or Facebook id.
     * With a contact, its photo URI and avatar id are loaded; without one, only the account's
     * avatar id, if any. The local contact shadows the inherited field, which getAvatarLabel reads
     * instead.
     */
    @Override
    protected final void bindAvatar(final ImageView avatarView) {
        Transaction tx = this.transaction;
        final Optional<TAccountFull> counterpartyAccount = TransactionParties.findTransactionCounterparty(wallet, tx.getHashAsString());

        final Optional<AddressBookItem> contact;
        if (counterpartyAccount.isPresent()) {
            final TAccountFull account = counterpartyAccount.get();
            contact = contactStore.findByAnyIdentifier(account.getEmail(), account.getPhone(), account.getFacebookId());
        } else {
            contact = Optional.absent();
        }

        final Optional<FlakeId> avatarId;
        if (contact.isPresent()) {
            final Optional uri = OptionalUtils.flatten(contact.transform(AddressBookItem.PHOTO_URI_FIELD_GETTER));
            avatarId = contact.get().getAvatarId();
            imageLoader.load(avatarView, uri, avatarId, AvatarDrawableFactory.createAvatar(getAvatarLabel(), avatarView));
        } else {
            final Optional<TAccountFull> account = TransactionParties.findTransactionCounterparty(wallet, transaction.getHashAsString());
            // fromNullable is used because an account may have no avatar id.
            avatarId = account.isPresent() ? Optional.fromNullable(account.get().getAvatarID()) : Optional.<FlakeId>absent();
            imageLoader.load(avatarView, Optional.absent(), avatarId, AvatarDrawableFactory.createAvatar(getAvatarLabel(), avatarView));
        }
    }

    @Override
    protected final void populateViews() {
        ViewUtils.setVisibleOrGone(actionButton, false);

        // The transaction is loaded before super.populateViews, so this field is set if the base
        // class calls the getters below.
        transaction = Preconditions.checkNotNull(wallet.getWallet().getTransaction(Sha256Hash.wrap(transactionId)));

        super.populateViews();
    }

    @Override
    protected final boolean isIncoming() {
        return TransactionParties.isIncoming(transaction, wallet.getWallet());
    }

    @Override
    protected final String getCounterpartyAddress() {
        final Wallet btcWallet = wallet.getWallet();
        final String counterpartyAddress;
        // A null bitcoinj wallet is logged and gives an empty address instead of a failure.
        if (btcWallet == null) {
            logger.warn("no wallet provided");
            counterpartyAddress = "";
        } else {
            Address counterparty = TransactionParties.getCounterpartyAddress(transaction, btcWallet);
            counterpartyAddress = counterparty == null ? "" : counterparty.toString();
        }
        return counterpartyAddress;
    }

    @Override
    protected final String getCounterpartyLabel() {
        final String counterpartyLabel;
        // In ALWAYS mode the address replaces any name; otherwise the account name is used,
        // falling back to the base class's counterparty name.
        final boolean anonymize = wallet.settings.getAnonymizeMode() == AnonymizeTransaction.ALWAYS;
        if (anonymize) {
            counterpartyLabel = getCounterpartyAddress();
        } else {
            final Optional<TAccountFull> account = TransactionParties.findTransactionCounterparty(wallet, transaction.getHashAsString());
            counterpartyLabel = account.isPresent() ? account.get().getName() : getCounterpartyName();
        }
        return counterpartyLabel;
    }

    @Override
    protected final List<Pair<PreviewListItem, String>> getPreviewItems() {
        // getValue is the net change to this wallet, and the amount adds the fee back when it is
        // known; for example, a value of -51000 with a fee of 1000 gives an amount of -50000,
        // while the total row shows -51000.
        final Coin amountBtc = transaction.getValue(wallet.getWallet());
        final Coin transactionFees = transaction.getFee();
        final Coin transactionBtc = (transactionFees == null) ? amountBtc : amountBtc.add(transactionFees);
        final String userComment = transaction.getMemo();
        final Date transactionDate = transaction.getUpdateTime();

        final ImmutableList.Builder<Pair<PreviewListItem, String>> items = ImmutableList.builder();
        items.add(Pair.of(PreviewListItem.AMOUNT, formatCoin(transactionBtc)));
        items.add(Pair.of(PreviewListItem.FEE, formatCoinOrFiat(transactionFees, false)));
        items.add(Pair.of(PreviewListItem.TOTAL, formatCoin(amountBtc)));
        items.add(Pair.of(PreviewListItem.DATE, dateFormat.format(transactionDate)));
        // The memo row is added only when the memo has text, so the list has five or six rows.
        if (StringUtils2.hasText(userComment)) {
            items.add(Pair.of(PreviewListItem.CUSTOM_MESSAGE, userComment));
        }
        // The advanced row carries no value; openAdvancedDetails recognises it by its key alone.
        items.add(Pair.of(PreviewListItem.ADVANCED_DETAILS, ""));

        return items.build();
    }

}

/*
 * Lets the user pick a contact for a wallet payment, listing only contacts whose bitcoin address
 * is not blank. The presenter from createPresenter runs each contact list through
 * contactListTransform, which keeps the contacts that BlankContactFilter passes. onCreate titles
 * the bar from operationType and takes the wallet store from the current session, finishing when
 * there is none. closeScreen uses that wallet to record an abandoned payment before closing, and a
 * successful result for request code 720 finishes the picker.
 */
package com.ralvera.android.ui.wallet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.UiUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.contacts.invite.ContactsActivity;
import com.ralvera.android.ui.wallet.view.WalletOperationType;
import com.ralvera.android.ui.wallet.view.WalletType;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.ralvera.CollectionUtils;
import com.ralvera.WiperClient;
import com.ralvera.ContactArchive;
import com.ralvera.ContactsPresenter;
import com.ralvera.Contact;
import com.ralvera.ChatDataSource;
import com.ralvera.StringUtils2;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contact picker for wallet payments that hides contacts whose bitcoin address is blank.
 */
@SuppressLint("Registered")
public class WalletContactsActivity extends ContactsActivity {

    private static final Logger logger = LoggerFactory.getLogger(WalletContactsActivity.class);

    private static final BlankContactFilter emptyFilter = new BlankContactFilter();
    /**
     * Combines a non-null check with the blank filter; BlankContactFilter returns null for blank
     * bitcoin addresses, so those contacts are dropped.
     */
    private static final Predicate<Contact> contactFilter = Predicates.compose(Predicates.notNull(), emptyFilter);
    /**
     * Builds a new list of only the contacts passing contactFilter; for example, contact A with an
     * address and contact B with a blank address give a list holding A alone.
     */
    private static final Function<ImmutableList<? extends Contact>, ImmutableList<? extends Contact>> contactListTransform = new Function<ImmutableList<? extends Contact>, ImmutableList<? extends Contact>>() {

        @Override
        public final ImmutableList<? extends Contact> apply(@Nonnull ImmutableList<? extends Contact> contacts) {

            return ImmutableList.copyOf(CollectionUtils.filter(contacts, contactFilter));
        }
    };

    protected WalletType  walletType;

    protected WalletOperationType operationType;

    private ChatDataSource wallet;

    /**
     * Request code -1 is negative, so Android returns no result to the caller for this launch;
     * both types travel as extras that WalletContactsActivity_ reads.
     */
    public static void start(Activity activity, WalletType type, WalletOperationType operationType) {
        WalletContactsActivity_.builder(activity).setWalletType(type).setOperationType(operationType).startForResult(-1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ContactsPresenter createPresenter(ContactArchive contacts) {
        // The returned presenter applies the blank-address filter to every contact list it
        // receives.
        return new ContactsAdapter(contacts);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onContactClick(Contact contact) {
        // Sending is delegated entirely to UiUtils.sendBitcoinToContact; this picker does not
        // finish here.
        UiUtils.sendBitcoinToContact(this, contact);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Optional<String> getTitle(int selectedCount) {
        return Optional.absent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Optional<Integer> getHintTextRes() {
        return Optional.of(R.string.wallet_select_recipient_empty_screen);
    }

    @Override
    public final void closeScreen() {

        // wallet is null when onCreate found no session, and then no event is tracked; otherwise
        // the event records a send-to-contact payment abandoned at the payee step, with the four
        // flags false.
        if (wallet != null) {
            trackEvent(UiUtils.createPaymentInfo(
                        wallet.settings,
                        Properties.PaymentSendMethod.TO_CONTACT,
                        Properties.PaymentAbandonedAt.PAYEE,
                        false, false, false, false
                    )
            );
        }

        super.closeScreen();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 720 with RESULT_OK closes this picker; other results are left to the
        // superclass.
        if (resultCode == RESULT_OK && requestCode == 720) {
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // The default Back handling runs first, then closeScreen records the abandonment.
        super.onBackPressed();
        closeScreen();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();

        // Any operationType other than RECEIVE, including null when the extra was absent, selects
        // the recipient title.
        String initialTitle = getString(operationType == WalletOperationType.RECEIVE ? R.string.wallet_select_request_friend : R.string.wallet_select_recipient_friend);
        bar.setTitle(initialTitle);

        // With no session the activity finishes and wallet stays null, which closeScreen checks
        // before tracking.
        WiperClient client = WiperApplication.getInstance().getCurrentSession();
        if (client == null) {
            logger.warn("wiper client is not ready yet!");

            finish();
        } else {
            wallet = client.walletStore;
        }
    }

    static final class ContactsAdapter extends ContactsPresenter {

        /**
         * Creates new {@link ContactsAdapter} presenter for provided contact archive
         *
         * @param contacts contact archive
         */
        public ContactsAdapter(ContactArchive contacts) {
            // The blank-address filter is applied through contactListTransform, composed with
            // CONTACTS_FUNCTION.
            super(contacts, Functions.compose(contactListTransform, CONTACTS_FUNCTION), false);
        }
    }

    /**
     * Filter blank contacts
     */
    static final class BlankContactFilter implements Function<Contact, Contact> {

        /**
         * {@inheritDoc}
         */
        @Override
        public final Contact apply(Contact contact) {

            // Returning null instead of a flag marks the contact for removal, since contactFilter
            // tests the result for non-null.
            return StringUtils2.isBlank(contact.getBitcoinAddress()) ? null : contact;
        }
    }
}

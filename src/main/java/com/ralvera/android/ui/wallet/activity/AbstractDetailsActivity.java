/*
 * Base for a wallet transaction detail screen showing the two parties' avatars and labels above a
 * list of detail rows. Subclasses say whether the transfer is incoming and supply the counterparty
 * address and label, the rows and the counterparty avatar. Once the wallet is ready, populateViews
 * looks the address up among the address book's wallet friends, puts the current user on the side
 * matching the direction, fills the labels and asks the wallet for exchange rates. The list
 * adapter is built only when that request completes on the main thread, so amounts from
 * formatCoinOrFiat can already use the fetched rate.
 */
package com.ralvera.android.ui.wallet.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.ui.util.avatars.WiperAvatarView;
import com.ralvera.AddressBook;
import com.ralvera.AddressBookItem;
import com.ralvera.AddressParser;
import com.ralvera.AvatarDrawableFactory;
import com.ralvera.CollectionUtils;
import com.ralvera.CurrencyPreferences;
import com.ralvera.CurrencyRate;
import com.ralvera.CurrentUser;
import com.ralvera.UiUtils;
import com.ralvera.ExchangeRate;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.Futures;
import com.ralvera.MainThreadExecutor;
import com.ralvera.MonetaryFormats;
import com.ralvera.StringUtils2;
import com.ralvera.WalletPreviewAdapter;
import com.ralvera.wallet.ui.PreviewListItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Monetary;
import org.bitcoinj.utils.Fiat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDetailsActivity extends AbstractWalletActivity {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractDetailsActivity.class);

    protected static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;
    /**
     * Fixed US-locale pattern with the full month name and a 24-hour clock.
     */
    protected static final DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.US);
    protected static final AddressBook contactStore = WiperApplication.getInstance().addressBook;

    protected WiperAvatarView senderAvatar;
    protected WiperAvatarView receiverAvatar;
    protected TextView senderLabel;
    protected TextView receiverLabel;
    protected ListView detailsList;

    /**
     * Stays null until the exchange rate callback finds the wallet's fiat code; while null,
     * amounts are formatted in coin units.
     */
    protected ExchangeRate exchangeRate;
    protected WalletPreviewAdapter adapter;
    /**
     * Set by populateViews; absent when the address is empty or matches no friend.
     */
    protected Optional<AddressBookItem> contact = Optional.absent();

    private static CharSequence formatMonetary(CurrencyRate currencyRate,
            Monetary value,
            boolean withSign) {
        // The signed variant of the formatter is used only when withSign is set.
        if (withSign) {
            return currencyRate.withSign().format(value);
        } else {
            return currencyRate.format(value);
        }
    }

    protected final String formatCoin(Coin amount) {
        // Shorthand that always asks for the signed form.
        return formatCoinOrFiat(amount, true);
    }

    /**
     * Three cases in order: a null amount yields the "none" string resource; a fiat preference
     * with a known rate converts the coins with that rate and formats them in its currency;
     * anything else, including fiat preferred before any rate is known, formats the coins with the
     * wallet's currency settings.
     */
    protected final String formatCoinOrFiat(Coin amount, boolean withSign) {
        final CurrencyPreferences currencyPreferences = wallet.settings;

        final String value;
        if (amount == null) {
            value = getString(R.string.wallet_preview_fee_none);
        } else if (currencyPreferences.isFiatPreferred() && exchangeRate != null) {
            final Fiat fiat = exchangeRate.rate.coinToFiat(amount);
            value = formatMonetary(MonetaryFormats.forCurrency(exchangeRate.getCurrencyCode()), fiat, withSign).toString();
        } else {
            value = formatMonetary(currencyPreferences.getCurrencyRate(), amount, withSign).toString();
        }

        return value;
    }

    /**
     * Delivered on the main thread through MainThreadExecutor, so it can replace the adapter and
     * touch the list view directly.
     */
    final class ExchangeRateCallback implements FutureCallback {
        private ExchangeRateCallback() {
        }

        private void refreshAdapter() {
            // A fresh adapter asks the subclass for its rows again, so they are formatted with
            // whatever exchangeRate holds now.
            adapter = new WalletPreviewAdapter(AbstractDetailsActivity.this, getPreviewItems());
            detailsList.setAdapter(AbstractDetailsActivity.this.adapter);
        }

        @Override
        public void onSuccess(Object value) {
            Map result = (Map) value;
            String currencyCode = wallet.settings.getFiatCurrencyCode();
            // The result is treated as a map from currency code to rate; a missing code logs a
            // warning and leaves exchangeRate as it was.
            if (result.containsKey(currencyCode)) {
                exchangeRate = (ExchangeRate) result.get(currencyCode);
            } else {
                LOG.warn("Failed to get exchange rate for {} ", currencyCode);
            }

            refreshAdapter();
        }

        @Override
        public void onFailure(Throwable t) {
            LOG.error("Failed to get exchange rate update ", t);

            // The list is still shown on failure, with amounts in coin units unless a rate was set
            // earlier.
            refreshAdapter();
        }
    }

    protected abstract boolean isIncoming();

    protected abstract String getCounterpartyAddress();

    protected abstract String getCounterpartyLabel();

    protected abstract List<Pair<PreviewListItem, String>> getPreviewItems();

    protected abstract void bindAvatar(ImageView avatarView);

    /**
     * Uses the contact's display name when the address matched a friend, otherwise the raw
     * address.
     */
    protected final String getCounterpartyName() {
        return contact.isPresent() ?
                contact.get().getDisplayName() :
                getCounterpartyAddress();
    }

    protected final void finishOk() {
        setResult(RESULT_OK);
        finish();
    }

    protected final void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Back leaves with RESULT_CANCELED, the same as finishCancelled.
     */
    @Override
    public void onBackPressed() {
        finishCancelled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected final void onWalletReady() {
        // populateViews runs from here within this class, once the wallet field is set.
        populateViews();
    }

    protected void populateViews() {
        final String counterpartAddress = getCounterpartyAddress();
        if (StringUtils2.isNotEmpty(counterpartAddress)) {
            // A null match from the search becomes absent rather than failing.
            contact = Optional.fromNullable(CollectionUtils.find(contactStore.friendsWithWallet, AddressParser.create(counterpartAddress)));
        } else {
            contact = Optional.absent();
        }

        final boolean isIncoming = isIncoming();
        // The current user's avatar goes on the user's side: the receiver slot when incoming,
        // the sender slot otherwise. The subclass fills the other one.
        final WiperAvatarView userAvatarView = isIncoming ? receiverAvatar : senderAvatar;
        Optional<CurrentUser> currentUserOr = UiUtils.getCurrentUser();
        if (currentUserOr.isPresent()) {
            CurrentUser user = currentUserOr.get();
            // Loads the user's avatar by id with no URI, passing an avatar drawable created from
            // the user's name.
            imageLoader.load(userAvatarView,
                    Optional.<Uri>absent(),
                    user.getAvatarId(),
                    AvatarDrawableFactory.createAvatar(user.getName(), userAvatarView));
        }

        // The counterparty gets the opposite slot: sender when incoming, receiver otherwise.
        bindAvatar(isIncoming ? senderAvatar : receiverAvatar);

        if (isIncoming) {
            receiverLabel.setText(R.string.wallet_preview_you);
            senderLabel.setText(getCounterpartyLabel());
        } else {
            senderLabel.setText(R.string.wallet_preview_you);
            receiverLabel.setText(getCounterpartyLabel());
        }

        receiverAvatar.setBorderColor(getResources().getColor(android.R.color.white));
        senderAvatar.setBorderColor(getResources().getColor(android.R.color.white));

        // Both outcomes of the callback build the adapter, so the list appears only after this
        // future completes.
        Futures.addCallback(wallet.callbacks.getExchangeRates(), new ExchangeRateCallback(), MainThreadExecutor.getInstance());
    }
}

/*
 * Lists exchange rates from a content provider through a cursor loader, and shows each rate for a
 * base coin amount next to the wallet balance converted to that currency. onAttach takes the
 * settings, blockchain service and wallet controller from the current session. onCreate builds the
 * adapter and starts loader 1. While resumed, wallet updates trigger a blockchain-state request
 * whose callback stores the state and queues refreshRates, which reloads the balance and rebinds
 * the rows. The search view restarts the loader with a query. Tapping a row opens an action mode
 * that can store that currency as the default in shared preferences, which the preference listener
 * then picks up.
 */
package com.ralvera.android.ui.wallet.fragment;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.utils.observers.Observer;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.WiperClient;
import com.ralvera.MainThreadExecutor;
import com.ralvera.MonetaryFormats;
import com.ralvera.ChatDataSource;
import com.ralvera.CurrencyPreferences;
import com.ralvera.BlockchainServiceController;
import com.ralvera.ExchangeRate;
import com.ralvera.BoldStringBuilder;
import com.ralvera.CurrencyRate;
import com.ralvera.wallet.ExchangeRatesProvider;
import com.ralvera.wallet.controllers.WalletUpdateController;
import com.ralvera.wallet.data.BlockchainState;

import javax.annotation.CheckForNull;

import org.bitcoinj.core.Coin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExchangeRatesFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept from onAttach and used as the context for the loader, the adapter and the action mode.
     */
    private Activity activity;
    private LoaderManager loaderManager;

    private MainThreadExecutor executor;

    /**
     * Assigned only when a session exists in onAttach; onCreate, onDestroy and the preference
     * listener all read it.
     */
    private CurrencyPreferences walletConfig;
    private Uri exchangeRatesUri;

    private WalletUpdateController walletUpdateController;
    private BlockchainServiceController blockchainService;

    /**
     * Latest wallet balance, replaced on every refreshRates and converted into each row's balance
     * column by bindView.
     */
    private Coin balance;
    /**
     * Null until the first blockchain-state callback succeeds; bindView treats null as a balance
     * that is available.
     */
    @CheckForNull
    private BlockchainState blockchainState;

    private static final Logger log = LoggerFactory.getLogger(ExchangeRatesFragment.class);

    private RatesAdapter ratesAdapter;
    /**
     * A single reusable runnable that the executor queues whenever fresh blockchain state arrives.
     */
    private final RefreshRunnable updateTask = new RefreshRunnable();

    private final BlockchainStateListener blockchainListener = new BlockchainStateListener();

    private final WalletUpdateObserver walletObserver = new WalletUpdateObserver();
    /**
     * Absent means an unfiltered list; the search view sets it to the trimmed, non-empty query.
     */
    private Optional<String> searchQuery = Optional.absent();
    private final RatesLoaderCallbacks loaderCallbacks = new RatesLoaderCallbacks();

    /**
     * Preferred exchange currency code; when null, no row is marked as default and the first load
     * does not scroll.
     */
    @CheckForNull
    private String defaultCurrency;
    /**
     * Currency of the tapped row, highlighted while its action mode is open and cleared when the
     * mode ends.
     */
    private Optional<String> selectedCurrency = Optional.absent();


    private class RefreshRunnable implements Runnable {
        @Override
        public final void run() {
            refreshRates();
        }
    }

    /**
     * Registered only between onResume and onPause; it ignores the update value and asks for the
     * full state again.
     */
    private class WalletUpdateObserver implements Observer {
        @Override
        public void handleUpdate(Object value) {
            requestBlockchainState();
        }
    }

    private class BlockchainStateListener implements FutureCallback {
        @Override
        public void onSuccess(Object data) {
            // Stored before the refresh runs so that the redraw reads the new balanceUnavailable
            // flag.
            blockchainState = (BlockchainState) data;
            // The refresh is queued on the executor rather than run inside the callback.
            executor.execute(updateTask);
        }

        @Override
        public void onFailure(Throwable t) {
            // Failure is only logged, so the rows keep showing the last known state.
            log.error("Failed to get blockchain update ", t);
        }
    }

    private class RatesLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (searchQuery.isPresent()) {
                // The trimmed query is the only selection argument, under the selection string
                // "q".
                return new CursorLoader(activity, exchangeRatesUri, null, "q", new String[] { searchQuery.get() }, null);
            } else {
                return new CursorLoader(activity, exchangeRatesUri, null, null, null, null);
            }
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            Cursor cursor = (Cursor) data;
            // swapCursor hands back the previous cursor, which tells a first delivery apart from a
            // reload.
            final Cursor oldCursor = ratesAdapter.swapCursor(cursor);

            // Scrolls only on the first non-null cursor, so reloads from typing a search keep the
            // user's position.
            if (cursor != null && oldCursor == null) {
                // Scroll to default currency
                if (defaultCurrency != null) {
                    // -1 means the default currency was not found and the list is not moved.
                    int selectedPos = -1;
                    final int COLUMN_CURR_CODE = cursor.getColumnIndexOrThrow("currency_code");
                    // Rewinds before the scan so that moveToNext starts at row 0. For example,
                    // with rows USD, EUR, GBP and default EUR, the scan stops with selectedPos 1.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        if (cursor.getString(COLUMN_CURR_CODE).equals(defaultCurrency)) {
                            selectedPos = cursor.getPosition();
                            break;
                        }
                    }

                    if (selectedPos >= 0) {
                        getListView().setSelection(selectedPos);
                    }
                }
            }

            // The empty text depends on whether a search is active, so a search with no match
            // reads differently from a list with no rates.
            setEmptyText(BoldStringBuilder.bold(getString(searchQuery.isPresent() ? R.string.wallet_exchange_rates_empty_search : R.string.wallet_exchange_rates_empty_text)));
        }

        @Override
        public void onLoaderReset(Loader loader) {}
    }

    /**
     * Starts with a null cursor until the loader delivers one; the flag passed to super turns on
     * auto-requery.
     */
    final class RatesAdapter extends ResourceCursorAdapter {

        /**
         * Coin amount that the rate column converts; refreshRates replaces it according to the
         * precision setting.
         */
        Coin baseAmount = Coin.COIN;

        public RatesAdapter(Context context) {
            super(context, R.layout.view_exchange_rate_row, null, true);
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            final ExchangeRate rate = ExchangeRatesProvider.rateFromCursor(cursor);
            final String currencyCode = rate.getCurrencyCode();

            // equals returns false for a null defaultCurrency, so no row is marked when no default
            // is set.
            final boolean isDefault = currencyCode.equals(defaultCurrency);
            final boolean isSelected = selectedCurrency.isPresent() && currencyCode.equals(selectedCurrency.get());

            // The default colour wins over the selection colour, so a tapped default row stays
            // light grey.
            if (isDefault)
                row.setBackgroundResource(R.color.wiper_light_grey);
            else if (isSelected)
                row.setBackgroundResource(R.color.wiper_foam);
            else
                row.setBackgroundResource(R.color.wiper_background);

            row.findViewById(R.id.exchange_rate_row_default).setVisibility(isDefault ? View.VISIBLE : View.INVISIBLE);

            ((TextView) row.findViewById(R.id.exchange_rate_row_currency_code)).setText(rate.getCurrencyCode());
            final TextView rateView = (TextView) row.findViewById(R.id.exchange_rate_row_rate);
            final CurrencyRate format = MonetaryFormats.FIAT_NO_CODE;
            // Shows the fiat value of baseAmount, for example the price of 0.001 coin when
            // baseAmount is MILLICOIN.
            rateView.setText(format.format(rate.rate.coinToFiat(this.baseAmount)));

            final TextView balanceView = (TextView) row.findViewById(R.id.exchange_rate_row_balance);
            // Shows "n/a" only after a received state flags the balance as unavailable; before any
            // state arrives, the balance is converted.
            if (blockchainState != null && blockchainState.balanceUnavailable) {
                balanceView.setText("n/a");
            } else {
                balanceView.setText(format.format(rate.rate.coinToFiat(balance)));
            }
            balanceView.setTextColor(getResources().getColor(R.color.wiper_dark_grey));
        }
    }

    /**
     * Action mode for one tapped row; it holds that row's rate for the title and for the
     * set-as-default action.
     */
    final class ContextActionCallback implements ActionMode.Callback {

        private final ExchangeRate currency;

        public ContextActionCallback(ExchangeRate currency) {
            this.currency = currency;
        }

        @Override
        public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.exchange_rates_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
            actionMode.setTitle(currency.getCurrencyCode());
            return true;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
            boolean ret = false;
            switch (menuItem.getItemId()) {
                // Only the set-as-default item is handled; any other item returns false, leaving
                // it unhandled.
                case R.id.exchange_rates_context_set_as_default:
                    final String currencyCode = currency.getCurrencyCode();
                    // "exchange_currency" is one of the keys that onSharedPreferenceChanged
                    // watches to reload defaultCurrency and redraw.
                    walletConfig.prefs.edit().putString("exchange_currency", currencyCode).apply();
                    actionMode.finish();
                    ret = true;
            }

            return ret;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode actionMode) {
            // Runs both on finish and on dismissal, so the highlight is always removed when the
            // mode ends.
            selectedCurrency = Optional.absent();
            refreshRates();
        }
    }

    /**
     * Reload balance
     */
    private void refreshRates() {
        // The balance is read even before the adapter exists, so the first bind already has a
        // value.
        balance = walletUpdateController.getBalance();
        if (ratesAdapter != null) {
            // A precision of 0 uses one whole coin as the base amount; any other precision uses
            // MILLICOIN.
            final Coin baseValue = walletConfig.getBtcPrecision() == 0 ? Coin.COIN : Coin.MILLICOIN;
            ratesAdapter.baseAmount = (baseValue);
            // Only rebinds the rows with the new balance and base amount; the cursor is not
            // reloaded.
            ratesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the blockchain service for its state; the listener stores it and redraws the rows.
     */
    private void requestBlockchainState() {
        // wallet updates from blockchain service
        Futures.addCallback(blockchainService.requestBlockchainState(), blockchainListener, executor);
    }

    /* Lifecycle */

    @Override
    public void onAttach(Activity activity) {
        // Runs before onCreate, so the fields set here are ready when the adapter and loader are
        // created.
        super.onAttach(activity);

        this.activity = activity;

        // Init URI
        exchangeRatesUri = ExchangeRatesProvider.contentUri(activity.getPackageName());
        loaderManager = getLoaderManager();

        final WiperApplication application = WiperApplication.getInstance();
        executor = application.getExecutor();

        final WiperClient client = application.getCurrentSession();
        // Without a session, only a warning is logged and the wallet dependencies stay unset.
        if (client == null) {
            log.warn("No wiperClient provided");
        } else {
            final ChatDataSource walletStore = client.walletStore;
            walletConfig = walletStore.settings;
            blockchainService = walletStore.blockchainService;
            walletUpdateController = walletStore.walletController;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance and its adapter survive configuration changes, so onCreate and onDestroy do
        // not run again for them.
        setRetainInstance(true);
        // The options menu, which holds the SearchView, is enabled only from Honeycomb on.
        final boolean hasOptionsMenu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        setHasOptionsMenu(hasOptionsMenu);

        ratesAdapter = new RatesAdapter(activity);
        setListAdapter(ratesAdapter);

        // Loader id 1 must match the ids used by restartLoader and destroyLoader.
        loaderManager.initLoader(1, null, loaderCallbacks);

        // Read here so that the first onLoadFinished can scroll to the default row.
        defaultCurrency = walletConfig.getExchangeCurrencyCode();
        walletConfig.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_exchange_rates, menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.exchange_rates_options_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // After trimming, a query made only of whitespace counts as no search.
                query = query.trim();

                if (query.isEmpty()) {
                    searchQuery = Optional.absent();
                } else {
                    searchQuery = Optional.of(query);
                }
                // Each change restarts loader 1, and onCreateLoader reads the new searchQuery.
                getLoaderManager().restartLoader(1, null, loaderCallbacks);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus, because filtering already happened as the text
                // changed.
                searchView.clearFocus();
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void setEmptyText(CharSequence text) {
        // Looks up android.R.id.empty in the custom layout, so the fragment's view must already
        // exist.
        final TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
        emptyView.setText(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout has to supply the list and empty views that ListFragment and
        // setEmptyText look up by id.
        return inflater.inflate(R.layout.fancy_list_content, container, false);
    }

    @Override
    public void onDestroy() {
        walletConfig.prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Destroys loader 1, the one started in onCreate.
        loaderManager.destroyLoader(1);
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The adapter returns its cursor moved to the clicked position.
        final Cursor cursor = (Cursor) ratesAdapter.getItem(position);
        final ExchangeRate rate = ExchangeRatesProvider.rateFromCursor(cursor);
        activity.startActionMode(new ContextActionCallback(rate));

        // Setting the selection and then refreshing draws the highlight for the tapped row.
        selectedCurrency = Optional.of(rate.getCurrencyCode());
        log.info("selected currency: {}", selectedCurrency.get());
        refreshRates();
    }

    @Override
    public void onPause() {
        // Stops wallet updates while paused; onResume registers again.
        blockchainService.removeObserver(walletObserver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        blockchainService.addObserver(walletObserver);
        // The state is requested right away so that updates missed while paused are picked up.
        requestBlockchainState();
        refreshRates();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A precision change also redraws, because refreshRates picks the base amount from the
        // precision.
        if ("exchange_currency".equals(key) || "btc_precision".equals(key)) {
            defaultCurrency = walletConfig.getExchangeCurrencyCode();
            refreshRates();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setFastScrollEnabled(true);
    }
}

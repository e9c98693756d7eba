/*
 * Builds the wallet settings screen from R.xml.wallet. setUpPreferences takes the wallet store
 * from the current session, fills the summaries, and wires listeners for currency, precision, fees
 * and backup only when a wallet exists; otherwise it removes those sections. Create and restore
 * are always wired. When a wallet already exists, they first open the backup phrase screen with
 * request code 800 or 801, and onActivityResult starts wallet setup in the matching mode only on
 * RESULT_OK. Changes to shared preferences refresh the summary for the matching key.
 */
package com.ralvera.android.ui.wallet.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.settings.SettingsFragment;
import com.ralvera.android.ui.wallet.activity.ExchangeRatesActivity_;
import com.ralvera.android.ui.wallet.activity.GetBackupPhraseActivity_;
import com.ralvera.android.ui.wallet.activity.RevealBackupPhraseActivity_;
import com.ralvera.android.ui.wallet.activity.WalletSetupActivity;
import com.ralvera.android.ui.wallet.view.WalletType;
import com.ralvera.AnalyticsEvents;
import com.ralvera.WiperClient;
import com.ralvera.MainThreadExecutor;
import com.ralvera.ChatDataSource;
import com.ralvera.wallet.util.AnonymizeTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WalletSettingsFragment extends SettingsFragment {

    private static final Logger log = LoggerFactory.getLogger(WalletSettingsFragment.class);

    /* Members */

    private ChatDataSource walletService;

    /* private methods */

    private void startWalletSetup(WalletSetupActivity.Mode mode) {
        // CLEAR_TOP together with SINGLE_TOP brings an existing setup activity forward instead of
        // stacking a new one.
        Intent intent = WalletSetupActivity.createIntent(getActivity(), WalletType.BITCOIN, mode);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    
    private void updateAnonymizeSummary() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        Preference preference = preferenceScreen.findPreference("transaction_anonymize");
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;

            // Entry values are rebuilt from AnonymizeTransaction on each update, with the array
            // sized by values().length, and the summary shows the entry for the stored value.
            listPreference.setEntryValues(AnonymizeTransaction.getValues().toArray(new CharSequence[AnonymizeTransaction.values().length]));
            listPreference.setSummary(listPreference.getEntry());
        }
    }

    private void updateCurrencySummary() {
        final Preference preference = getPreferenceScreen().findPreference("exchange_currency");
        // walletService is null when there was no session.
        if (preference != null && walletService != null) {
            preference.setSummary(walletService.settings.getExchangeCurrencyCode());
        }
    }

    private void updatePrecisionSummary() {
        final Preference preference = getPreferenceScreen().findPreference("btc_precision");
        if (preference instanceof ListPreference) {
            final ListPreference list = (ListPreference) preference;
            // getEntry gives null when the stored value matches no entry, which leaves the summary
            // empty.
            preference.setSummary(list.getEntry());
        }
    }

    private boolean hasWallet() {
        // False both when there is no session and when the session has no wallet.
        return walletService != null && walletService.getWallet() != null;
    }
    
    /* protected methods */

    @Override
    public void setUpPreferences() {
        addPreferencesFromResource(R.xml.wallet);

        final WiperClient client = WiperApplication.getInstance().getCurrentSession();
        if (client == null) {
            log.warn("Wiper client is not provided");
        } else {
            walletService = client.walletStore;
        }

        // Summaries are filled only when a store exists, since the currency summary reads the
        // store's settings.
        if (walletService != null) {
            updateAllSummaries();
        }
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        
        // Categories section
        if (hasWallet()) {
            // These lookups rely on R.xml.wallet defining each key; findPreference returns null
            // for a missing key.
            preferenceScreen.findPreference("exchange_currency").setOnPreferenceClickListener(new ExchangeCurrencyClickListener());
    
            final ListPreference precision = (ListPreference) preferenceScreen.findPreference("btc_precision");
            precision.setOnPreferenceChangeListener(new PrecisionChangeListener());
            precision.setSummary(precision.getEntry());

            preferenceScreen.findPreference("transaction_fees").setOnPreferenceChangeListener(new FeesChangeListener());
            preferenceScreen.findPreference("backup_reveal").setOnPreferenceClickListener(new RevealPhraseClickListener());
        } else {
            Preference phrase;
            Preference exchangePrefs;
            Preference transactionPrefs;

            // Without a wallet, the currency, transaction and backup sections are found by keys
            // taken from string resources and removed.
            exchangePrefs = preferenceScreen.findPreference(getString(R.string.wallet_settings_currencies));
            transactionPrefs = preferenceScreen.findPreference(getString(R.string.wallet_settings_transactions));
            phrase = preferenceScreen.findPreference(getString(R.string.wallet_settings_backup_phrase));

            preferenceScreen.removePreference(exchangePrefs);
            preferenceScreen.removePreference(transactionPrefs);
            preferenceScreen.removePreference(phrase);
        }
        
        // Manage wallet section
        preferenceScreen.findPreference("create").setOnPreferenceClickListener(new CreateWalletClickListener());
        preferenceScreen.findPreference("restore").setOnPreferenceClickListener(new RestoreWalletClickListener());
        
        // Lets onSharedPreferenceChanged keep the summaries in line with changes.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        getPreferenceScreen().setEnabled(true);
    }

    @Override
    public void updateAllSummaries() {
        updateCurrencySummary();
        updatePrecisionSummary();
        updateAnonymizeSummary();
    }

    /* lifecycle */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Only RESULT_OK from the backup phrase screen continues: code 800 goes to create and 801
        // to restore.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 800) {
                startWalletSetup(WalletSetupActivity.Mode.CREATE);
            } else if (requestCode == 801) {
                startWalletSetup(WalletSetupActivity.Mode.RESTORE);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key refreshes only its own summary.
        if ("exchange_currency".equals(key)) {
            updateCurrencySummary();
        } else if ("btc_precision".equals(key)) {
            updatePrecisionSummary();
        } else if ("transaction_anonymize".equals(key)) {
            updateAnonymizeSummary();
        }
    }


    /* On click listeners */

    private final class ExchangeCurrencyClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Intent intent = new Intent(getActivity(), ExchangeRatesActivity_.class);
            startActivity(intent);
            return true;
        }
    }

    private final class CreateWalletClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // With a wallet present, the backup phrase screen comes first, and its result with
            // code 800 leads to creation.
            if (hasWallet()) {
                Intent intent = new Intent(getActivity(), GetBackupPhraseActivity_.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 800);
            } else {
                startWalletSetup(WalletSetupActivity.Mode.CREATE);
            }
            return true;
        }
    }

    private final class RestoreWalletClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // Same flow as create, but the result code 801 leads to restore mode.
            if (hasWallet()) {
                Intent intent = new Intent(getActivity(), GetBackupPhraseActivity_.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 801);
            } else {
                startWalletSetup(WalletSetupActivity.Mode.RESTORE);
            }
            return true;
        }
    }

    private final class RevealPhraseClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // The reveal is tracked before the backup phrase screen opens.
            WiperApplication.getInstance().tracker.onEvent(AnalyticsEvents.backupPhraseRevealed(Properties.RevealedBackupPhrase.WALLET_SETTINGS));
            Intent intent = new Intent(getActivity(), RevealBackupPhraseActivity_.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        }
    }

    private final class PrecisionChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {

            // Posted rather than run inline, so observers run after this callback has returned
            // true and the new value is stored. The listener is only attached when a wallet
            // exists, so walletService is set.
            MainThreadExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    walletService.walletController.notifyObservers();
                }
            });

            return true;
        }
    }

    private final class FeesChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(final Preference preference, Object o) {
            // Returning true lets the preference store the new value, with nothing else done.
            return true;
        }
    }


}

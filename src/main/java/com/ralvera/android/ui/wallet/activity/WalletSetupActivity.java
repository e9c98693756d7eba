/*
 * Drives wallet creation or restore as a chain of fragments and asynchronous steps. In CREATE mode
 * the passcode screen appears at once; in RESTORE mode a phrase screen collects the words first
 * and then leads to the passcode screen. onPasscode starts the create or restore future.
 * WalletCreationCallback then encrypts the wallet with the passcode, EncryptCallback prepares it,
 * and WalletReadyCallback shows the backup phrase in CREATE mode or finishes with RESULT_OK in
 * RESTORE mode. Each step shows a progress dialog bound to its future, and its callback runs on
 * the main-thread executor so it can touch the UI.
 */
package com.ralvera.android.ui.wallet.activity;

import com.google.common.base.Joiner;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.UiUtils;
import com.ralvera.AnalyticsEvents;
import com.ralvera.KeyboardUtils;
import com.ralvera.MainThreadExecutor;
import com.ralvera.PasscodeBaseFragment;
import com.ralvera.PhraseBaseFragment;
import com.ralvera.ProgressDialogFragment;
import com.ralvera.StringUtils2;
import com.ralvera.TextLabelFragment;
import com.ralvera.WalletManager;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.wallet.view.WalletType;

import java.util.ArrayList;
import java.util.List;

import org.bitcoinj.core.Wallet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both listener interfaces so the passcode and phrase fragments it creates can report
 * input back; walletType and mode are filled from intent extras by
 * WalletSetupActivity_.readExtras.
 */
@SuppressLint("Registered")
public class WalletSetupActivity extends AbstractWalletActivity
        implements PasscodeBaseFragment.PasscodeListener, PhraseBaseFragment.PhraseListener {

    private static final Logger LOG = LoggerFactory.getLogger(WalletSetupActivity.class);
    /**
     * CREATE ends on the backup-phrase screen; RESTORE rebuilds a wallet from the entered words
     * and finishes with RESULT_OK.
     */
    public enum Mode { CREATE, RESTORE }

    /**
     * Builds through the generated builder so the extra keys match the ones readExtras looks up.
     */
    public static Intent createIntent(Context context, WalletType type, Mode mode) {
        return WalletSetupActivity_.builder(context).withWalletType(type).withMode(mode).get();
    }

    /**
     * Swaps the shown fragment in one transaction and does nothing when it is already current; a
     * null argument only removes the current fragment, and with no current fragment nothing is
     * removed.
     */
    private void showFragment(Fragment fragment) {
        try {
            if (currentFragment != fragment) {
                // Begin a transaction on the support fragment manager
                final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                if (currentFragment != null) {
                    // Hides the keyboard before the old fragment goes, so input opened by it does
                    // not stay on screen over the next one.
                    KeyboardUtils.hideKeyboard(this);
                    // Remove the current fragment
                    fragmentTransaction.remove(currentFragment);
                }
                if (fragment != null) {
                    // Add the new fragment to the content container
                    fragmentTransaction.add(R.id.content, fragment);
                }
                // Commit the transaction
                fragmentTransaction.commit();
                // Updated after the commit, so a commit failure caught below leaves
                // currentFragment pointing at the fragment still shown.
                currentFragment = fragment;
                LOG.debug("Current fragment changed: {}", currentFragment);
            }
        }
        catch (IllegalStateException isEx) {
            // The error is only logged, so the screen stays as it was and callers such as
            // updateTitle keep reading the unchanged currentFragment.
            LOG.error("Failure on change fragment: {}", isEx);
        }
    }

    /**
     * Only sends an analytics event chosen by mode; it neither sets a result nor finishes.
     * walletExists is the value recorded in onWalletReady.
     */
    private void showSetupResult(boolean success) {
        if (mode == Mode.CREATE) {
            trackEvent(AnalyticsEvents.walletCreated(Properties.WalletCreatedRestoredFrom.WALLET_SETTINGS,
                    walletExists, success));
        }
        else {
            trackEvent(AnalyticsEvents.walletRestored(Properties.WalletCreatedRestoredFrom.WALLET_SETTINGS,
                    walletExists, success));
        }
    }

    protected WalletType walletType;
    protected Mode mode;

    /**
     * Whether a wallet was present when onWalletReady ran, before this screen creates or restores
     * one; reported with every setup event.
     */
    private boolean walletExists;

    /**
     * Compared by identity in updateTitle, finishSetup and onBackPressed to decide the title and
     * the activity result.
     */
    private Fragment currentFragment;
    /**
     * The three screen fragments are created lazily on first use and reused afterwards.
     */
    private PasscodeBaseFragment passcodeFragment;
    private TextLabelFragment backupPhraseFragment;
    private PhraseBaseFragment restoreFragment;

    /**
     * Stays absent until onPhraseChanged runs; RESTORE mode in onPasscode needs it present.
     */
    private Optional<ArrayList<String>> mnemonicWords = Optional.absent();

    /**
     * Joins the seed's mnemonic words with single spaces, so ["alpha", "beta", "gamma"] becomes
     * "alpha beta gamma". A null word list or any Throwable yields an empty string, so the backup
     * screen shows blank text instead of failing.
     */
    private CharSequence getMnemonicText() {
        try {
            final List<String> words = wallet.getWallet().getKeyChainSeed().getMnemonicCode();
            if (words == null) {
                LOG.error("Mnemonic code is null");
                return "";
            }
            return Joiner.on(' ').join(words);
        }
        catch (Throwable ex) {
            LOG.error("Failed to get mnemonic code ", ex);
        }
        return "";
    }

    /**
     * Any fragment other than the passcode or backup one, including the restore fragment or none,
     * gets the restore title. Call it after showFragment, since it reads currentFragment.
     */
    private void updateTitle() {
        // Support action bar from the compat delegate
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String title;
            if (currentFragment == passcodeFragment) {
                title = getString(R.string.wallet_setup_passcode);
            }
            else if (currentFragment == backupPhraseFragment) {
                title = getString(R.string.wallet_setup_backup_phrase);
            }
            else {
                title = getString(R.string.wallet_setup_restore_title);
            }

            actionBar.setTitle(title);
        }
    }

    /**
     * Creates the passcode fragment once and registers this activity as its listener before
     * showing it.
     */
    private void showPasscodeFragment() {
        if (passcodeFragment == null) {
            final PasscodeBaseFragment passcodeFragment = PasscodeBaseFragment.newSetupInstance();
            passcodeFragment.listener = this;
            this.passcodeFragment = passcodeFragment;
        }

        showFragment(passcodeFragment);
        updateTitle();
    }

    /**
     * Both modes hand the passcode to WalletCreationCallback, which encrypts the wallet after the
     * create or restore future succeeds.
     */
    @Override
    public final void onPasscode(CharSequence passcode) {
        if (mode == Mode.CREATE) {
            final String completePasscode = passcode.toString();
            final ListenableFuture<?> future = wallet.walletManager.createWallet();
            ProgressDialogFragment.showWithResources(this,
                    R.string.wallet_setup_creating, R.string.please_wait, future);
            // The main-thread executor lets the callback open dialogs and change fragments.
            Futures.addCallback(future, new WalletCreationCallback(completePasscode), MainThreadExecutor.getInstance());
        }
        else {
            KeyboardUtils.hideKeyboard(this);
            final String completePasscode = passcode.toString();
            final WalletManager manager = wallet.walletManager;

            if (mnemonicWords.isPresent()) {
                final ListenableFuture<?> future = manager.restoreWallet(mnemonicWords.get());
                ProgressDialogFragment.showWithResources(this, R.string.wallet_setup_restoring, R.string.please_wait, future);

                Futures.addCallback(future, new WalletCreationCallback(completePasscode), MainThreadExecutor.getInstance());
            }
            else {
                // Without words only an error is logged; no future starts and the passcode screen
                // stays up.
                LOG.error("no mnemonic code provided!");
            }
        }
    }


    /**
     * Each call replaces the stored words, splitting on spaces, so "alpha beta gamma" gives
     * [alpha, beta, gamma], then moves on to the passcode screen.
     */
    @Override
    public final void onPhraseChanged(CharSequence phrase) {
        mnemonicWords = Optional.of(Lists.newArrayList(StringUtils2.split(phrase.toString(), ' ')));

        showPasscodeFragment();
    }

    /**
     * Reached from the home button. Only when the backup-phrase screen is showing does it count as
     * success; the success event was already tracked by WalletReadyCallback. Every other screen
     * cancels and tracks a failure.
     */
    protected final void finishSetup() {
        if (backupPhraseFragment != null && currentFragment == backupPhraseFragment) {
            setResult(RESULT_OK);
        }
        else {
            setResult(RESULT_CANCELED);
            showSetupResult(false);
        }
        finish();
    }

    @Override
    protected final void onWalletReady() {
        // Recorded before any wallet is created here, so analytics reflect the state the user
        // started from.
        walletExists = wallet.getWallet() != null;

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_b_white);
        }

        if (mode == Mode.CREATE) {
            // Immediately show PIN fragment
            showPasscodeFragment();
        }
        else {
            if (restoreFragment == null) {
                final PhraseBaseFragment restoreFragment = PhraseBaseFragment.newInstance();
                restoreFragment.listener = this;
                this.restoreFragment = restoreFragment;
            }

            restoreFragment.restoreMode = false;
            showFragment(restoreFragment);
            updateTitle();
        }
    }

    /**
     * Mirrors finishSetup. Leaving from the backup-phrase screen is a success, and any other
     * screen tracks a failure and falls back to the superclass back handling.
     */
    @Override
    public void onBackPressed() {
        if (backupPhraseFragment != null && currentFragment == backupPhraseFragment) {
            setResult(RESULT_OK);
            finish();
        }
        else {
            showSetupResult(false);
            super.onBackPressed();
        }
    }

    /**
     * Encrypts the created or restored wallet with the passcode the user typed.
     */
    final class WalletCreationCallback implements FutureCallback<Object> {

        private final String passcode;

        public WalletCreationCallback(String passcode) {
            this.passcode = passcode;
        }

        @Override
        public final void onSuccess(Object result) {
            // The create or restore future must yield a Wallet, or this cast throws.
            final Wallet wallet = (Wallet) result;
            // Read the phrase before the wallet gets encrypted
            final CharSequence mnemonicText = getMnemonicText();
            // Encryption goes through the activity's wallet manager, while the local Wallet is
            // only handed on to the later steps.
            final ListenableFuture<?> future = WalletSetupActivity.this.wallet.walletManager.encryptWallet("", passcode);
            ProgressDialogFragment.showWithResources(WalletSetupActivity.this, R.string.wallet_setup_encrypting, R.string.please_wait, future);
            Futures.addCallback(future, new EncryptCallback(wallet, mnemonicText), MainThreadExecutor.getInstance());
        }

        @Override
        public final void onFailure(Throwable throwable) {
            // Logs and finishes without setting a result or sending a setup event.
            LOG.error("failed to create new wallet: ", throwable);
            finish();
        }
    }

    /**
     * Second step. It carries the wallet and the phrase read before encryption, and on success
     * starts prepareWallet, whose callback finishes the setup.
     */
    final class EncryptCallback implements FutureCallback<Object> {

        private final Wallet wallet;
        private final CharSequence backupPhrase;

        public EncryptCallback(Wallet wallet, CharSequence backupPhrase) {
            this.wallet = wallet;
            this.backupPhrase = backupPhrase;
        }

        @Override
        public final void onSuccess(Object result) {
            final ListenableFuture<?> future = WalletSetupActivity.this.wallet.walletManager.prepareWallet(wallet);
            ProgressDialogFragment.showWithResources(WalletSetupActivity.this, R.string.wallet_setup_preparing, R.string.please_wait, future);
            Futures.addCallback(future, new WalletReadyCallback(wallet, backupPhrase),
                    MainThreadExecutor.getInstance());
        }

        /**
         * Logs, tracks the failure and finishes with RESULT_CANCELED.
         */
        @Override
        public final void onFailure(Throwable throwable) {
            LOG.error("failed to encrypt new wallet", throwable);
            setResult(RESULT_CANCELED);
            showSetupResult(false);
            finish();
        }
    }

    /**
     * Final step. On success it tracks the success and stores the current receive address. In
     * CREATE mode it then shows the phrase for backup, and in RESTORE mode it finishes with
     * RESULT_OK.
     */
    final class WalletReadyCallback implements FutureCallback<Object> {

        private final Wallet wallet;
        private final CharSequence backupPhrase;

        public WalletReadyCallback(Wallet wallet, CharSequence backupPhrase) {
            this.wallet = wallet;
            this.backupPhrase = backupPhrase;
        }

        @Override
        public final void onSuccess(Object result) {
            showSetupResult(true);
            UiUtils.setWalletAddress(wallet.currentReceiveAddress().toString());
            if (mode == Mode.CREATE) {
                final Fragment fragment;
                // The backup fragment is created only once, so repeated success callbacks reuse
                // the same screen.
                if (backupPhraseFragment == null) {
                    final TextLabelFragment backupPhraseFragment = TextLabelFragment.create();
                    WalletSetupActivity.this.backupPhraseFragment = backupPhraseFragment;
                }
                fragment = backupPhraseFragment;

                showFragment(fragment);
                backupPhraseFragment.text = backupPhrase;
                updateTitle();

                // Show notice about password created
                final Toast toast = Toast.makeText(WalletSetupActivity.this, R.string.wallet_setup_passcode_set,
						Toast.LENGTH_SHORT);
                // Shifts the toast down by the theme's action bar height so it appears under the
                // bar; for example, a 56dp height at density 3 gives a 168-pixel offset. If the
                // theme lacks the attribute, the toast keeps its default gravity.
                final TypedValue typedValue = new TypedValue();
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                    toast.setGravity(Gravity.TOP | Gravity.CENTER,
                            0, TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics()));
                }
                toast.show();
            }
            else {
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public final void onFailure(Throwable throwable) {
            // Tracks the failure and finishes without setting a result.
            showSetupResult(false);
            LOG.error("failed to update new wallet: ", throwable);
            finish();
        }
    }
}

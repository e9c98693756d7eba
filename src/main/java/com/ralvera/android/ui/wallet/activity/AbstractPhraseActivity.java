/*
 * Base for screens that reveal the wallet's recovery phrase after a passcode is entered. onCreate
 * shows a passcode keypad that reports back to this activity, and once the wallet is ready the
 * keypad gets the wallet service. Each passcode goes through two chained asynchronous steps,
 * deriving a key and then fetching the word list with the wallet's key crypter, with callbacks on
 * the main thread. Success hands the words to the subclass; a failure at either step shakes and
 * resets the keypad so the user can retry.
 */
package com.ralvera.android.ui.wallet.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.ralvera.ChatDataSource;
import org.spongycastle.crypto.params.KeyParameter;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.Futures;
import com.ralvera.MainThreadExecutor;
import com.ralvera.PasscodeBaseFragment;
import com.ralvera.PasscodeKeypadFragment;

import java.util.List;

import org.bitcoinj.crypto.KeyCrypter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public abstract class AbstractPhraseActivity extends AbstractWalletActivity implements PasscodeBaseFragment.PasscodeListener {
    static final Logger LOG = LoggerFactory.getLogger(AbstractPhraseActivity.class);

    PasscodeKeypadFragment keypadFragment;

    protected abstract void showMnemonic(List<String> seedPhraseWords);

    protected abstract String getPasscodeTip();

    /**
     * Replaces whatever sits in the content container, so each call leaves one fragment there.
     */
    protected final void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(com.ralvera.android.R.id.content, fragment).commit();
    }

    @Override
    public final void onPasscode(CharSequence passcode) {
        // Held in a final local so the nested callbacks can use it.
        final ChatDataSource wallet = this.wallet;
        if (wallet.getWallet() == null) {
            LOG.error("No wallet provided!");
            // Without a loaded wallet there is nothing to unlock, so the screen closes instead of
            // deriving a key.
            finish();
        } else {
            Futures.addCallback(wallet.walletManager.deriveKey(passcode.toString()), new FutureCallback() {
                @Override
                public void onSuccess(Object value) {
                    final KeyParameter derivedKey = (KeyParameter) value;
                    // The mnemonic step takes the wallet's own key crypter paired with the key
                    // derived from the passcode.
                    final KeyCrypter keyCrypter = wallet.getWallet().getKeyCrypter();
                    Futures.addCallback(wallet.walletManager.getMnemonic(keyCrypter, derivedKey), new FutureCallback() {
                        @Override
                        public void onSuccess(Object value) {
                            final List phraseWords = (List) value;
                            showMnemonic(phraseWords);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            LOG.error("Failure on get mnemonic phrase ", error);
                            keypadFragment.shakeAndReset();
                        }
                    }, MainThreadExecutor.getInstance());
                }

                @Override
                public void onFailure(Throwable error) {
                    LOG.error("Failed to derive key: ", error);
                    keypadFragment.shakeAndReset();
                }
            }, MainThreadExecutor.getInstance());
        }
    }

    @Override
    protected final void onWalletReady() {
        keypadFragment.setWalletService(wallet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        keypadFragment = PasscodeKeypadFragment.create();
        // Listener and tip are set before the fragment is shown, so the keypad has them from its
        // first display.
        keypadFragment.listener = this;
        keypadFragment.tipText = getPasscodeTip();

        showFragment(keypadFragment);
    }
}

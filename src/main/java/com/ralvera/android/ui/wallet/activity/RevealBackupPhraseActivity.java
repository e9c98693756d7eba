/*
 * Displays the wallet's backup phrase once the base class supplies the mnemonic, joining the words
 * with single spaces into a text label fragment and showing the action bar. It also gives the
 * passcode tip for revealing the phrase.
 */
package com.ralvera.android.ui.wallet.activity;

import com.google.common.base.Joiner;
import android.annotation.SuppressLint;

import com.ralvera.TextLabelFragment;
import com.ralvera.android.R;

import java.util.List;

@SuppressLint("Registered")
public class RevealBackupPhraseActivity extends AbstractPhraseActivity {

    @Override
    protected final void showMnemonic(final List<String> phraseWords) {
        final TextLabelFragment fragment = TextLabelFragment.create();
        fragment.text = Joiner.on(' ').join(phraseWords);
        showFragment(fragment);

        getSupportActionBar().show();
    }

    @Override
    protected final String getPasscodeTip() {
        return getString(R.string.wallet_passcode_reveal_phrase_tip);
    }

}

/*
 * Asks the user to type back their backup phrase and checks it against the wallet's mnemonic. When
 * the base class supplies the mnemonic, showMnemonic keeps a copy and shows a phrase entry
 * fragment in restore mode that reports edits to onPhraseChanged. A match finishes with RESULT_OK,
 * and anything else shows an error dialog and leaves the screen open.
 */
package com.ralvera.android.ui.wallet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.collect.Lists;
import com.ralvera.PhraseBaseFragment;
import com.ralvera.StringUtils2;
import com.ralvera.android.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class GetBackupPhraseActivity extends AbstractPhraseActivity implements PhraseBaseFragment.PhraseListener {

    private ArrayList<String> phraseWords;

    @Override
    protected final void showMnemonic(final List<String> phraseWords) {
        // A copy is kept so the comparison uses a list this activity owns; before showMnemonic
        // runs the field is null, and no entered phrase equals null.
        this.phraseWords = Lists.newArrayList(phraseWords);
        getSupportActionBar().show();

        final PhraseBaseFragment fragment = PhraseBaseFragment.newInstance();
        fragment.listener = this;
        fragment.restoreMode = true;
        showFragment(fragment);
    }

    @Override
    public final void onPhraseChanged(final CharSequence charSequence) {
        // The entered phrase must match the wallet's words exactly and in order.
        if (Lists.newArrayList(StringUtils2.split(charSequence.toString(), ' ')).equals(phraseWords)) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            new AlertDialog.Builder(this)
                .setTitle(R.string.wallet_settings_wrong_phrase_title)
                .setMessage(R.string.wallet_settings_wrong_phrase_msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        }
    }

    @Override
    protected final String getPasscodeTip() {
        // The base class shows this string as the passcode keypad's tip.
        return getString(R.string.wallet_passcode_replace_tip);
    }

}

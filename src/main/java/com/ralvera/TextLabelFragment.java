/*
 * Base for fragments that show text in a label. create returns a WalletBackupPhraseFragment with
 * its builder's arguments, and applyText sets the label only when text has content.
 */
package com.ralvera;

import android.widget.TextView;

public class TextLabelFragment extends BaseFragment {
    protected TextView label;
    public CharSequence text;

    public static TextLabelFragment create() {
        WalletBackupPhraseFragment.BackupPhraseBuilder builder = new WalletBackupPhraseFragment.BackupPhraseBuilder();
        WalletBackupPhraseFragment f = new WalletBackupPhraseFragment();
        f.setArguments(builder.args());
        return f;
    }

    protected final void applyText() {
        if(StringUtils2.hasText(this.text)) {
            this.label.setText(this.text);
        }

    }
}

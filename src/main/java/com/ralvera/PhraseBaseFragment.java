/*
 * Base for a recovery-phrase entry screen. Each edit splits the text into words, and next is
 * enabled only when there are exactly twelve. Pressing next hands the raw text to PhraseListener.
 * A subclass assigns the view fields and then calls resetInput and validatePhrase.
 */
package com.ralvera;

import org.apache.commons.lang3.StringUtils;
import android.view.View;
import android.widget.TextView;

public class PhraseBaseFragment extends BaseFragment {

    protected TextView phraseInput;
    protected View nextButton;

    protected TextView createTip;
    protected TextView restoreTip;

    public boolean restoreMode;

    public PhraseListener listener;

    public static PhraseBaseFragment newInstance() {
        final WalletRestorePhraseFragment.RestorePhraseBuilder builder = new WalletRestorePhraseFragment.RestorePhraseBuilder();
        final PhraseBaseFragment instance = new WalletRestorePhraseFragment();
        instance.setArguments(builder.args());
        return instance;
    }

    protected final void resetInput() {
        phraseInput.setText("");
        // Clears the field and reopens the keyboard on it, so the user can type immediately.
        KeyboardUtils.showKeyboard(getActivity(), phraseInput);

        ViewUtils.setVisibleOrGone(createTip, restoreMode);
        ViewUtils.setVisibleOrGone(restoreTip, !restoreMode);
    }

    protected final void notifyPhraseListener() {
        if (listener != null) {
            listener.onPhraseChanged(phraseInput.getText());
        }
    }

    protected final void validatePhrase() {
        // Splits on space, comma, period, hyphen and colon, and runs of separators give no empty
        // words. For example, "a,  b.c" yields three words. StringUtils.split returns null for
        // null input, hence the check below.
        final String[] words = StringUtils.split(phraseInput.getText().toString(), " ,.-:");
        ViewUtils.setEnabledView(nextButton, words != null && words.length == 12);
    }

    public interface PhraseListener {
        public void onPhraseChanged(CharSequence phrase);
    }
}

/*
 * Lets the user enter a payment amount in bitcoin or in the local currency and reports whether
 * that amount can be spent. setup() must run after the two amount fields and their labels have
 * been assigned. It labels the fields with the wallet's units, attaches focus listeners, builds
 * the AmountConverter that links the two fields, fills or clears them and opens the keyboard on
 * the currency field. Each edit reaches onBitcoinAmountChanged or onCurrencyAmountChanged, which
 * recompute validity with isAmountValid, recolor the edited field and pass the result to the
 * AmountCallback. HintFocusListener manages the placeholder hint and the colors as focus moves
 * between the fields.
 */
package com.ralvera.android.ui.wallet.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.AmountConverter;
import com.ralvera.CurrencyRate;
import com.ralvera.ChatDataSource;
import com.ralvera.KeyboardUtils;
import com.ralvera.TextUtils2;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.wallet.controllers.WalletUpdateController;

import java.util.concurrent.TimeUnit;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Wallet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bitcoin/Currency calculator view.
 */
public class WalletCalculatorView extends LinearLayout {

    private static final Logger logger = LoggerFactory.getLogger(WalletCalculatorView.class);

    /**
     * Label beside the bitcoin field. This and the three view fields below stay null until a
     * subclass assigns them from the inflated layout, and setup() dereferences all four.
     */
    protected TextView bitcoinHint;

    protected EditText bitcoinField;

    protected EditText currencyField;

    protected TextView currencyHint;

    /** Minimal possible amount that user can send, equals {@link Coin#MICROCOIN} * 10  */
    private static final Coin minAmount = Coin.MICROCOIN.multiply(10);

    /**
     * Optional receiver of validity results; when it is null, notifyCallback does nothing.
     */
    private AmountCallback callback;
    private Coin initialAmount;
    /**
     * Stays null until setup() runs, and isAmountValid treats that as invalid.
     */
    private ChatDataSource walletState;
    /**
     * Created in setup(). getAmount reads the coin field and the unit through it, so getAmount
     * fails if called earlier.
     */
    private AmountConverter converter;

    /**
     * Written only by HintFocusListener when a field gains focus: true if that field is the
     * bitcoin field, false for the currency field. Losing focus leaves it unchanged.
     */
    public boolean bitcoinFocused;

    public WalletCalculatorView(Context context) {
        super(context);
    }

    public WalletCalculatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(AmountCallback callback) {
        this.callback = callback;
    }

    /**
     * Amount typed in the bitcoin field, or the amount shown as its hint when the field is empty or zero.
     */
    public Coin getAmount() {
        // Both the hint and the typed text are parsed with the configured coin format. The typed
        // text wins unless it parses to zero, so a field showing only a hint still yields the
        // hint's amount.
        CurrencyRate unit = converter.fiatSettings.getCoinFormat();
        Coin hintAmount = converter.parseCoin(unit, converter.coinField.getHint());
        Coin textAmount = converter.parseCoin(unit, converter.coinField.getText().toString());
        return !textAmount.equals(Coin.ZERO) ? textAmount : hintAmount;
    }

    /**
     * Setups calculator parameters
     *
     * @param activity hosting activity
     * @param walletState current wallet state
     * @param initialAmount will be used to fill fields. If null - will be used hints.
     */
    public final void setup(final Activity activity, ChatDataSource walletState, Coin initialAmount) {
        this.initialAmount = initialAmount;
        this.walletState = walletState;

        // The labels show the bitcoin unit and the currency code from the wallet settings.
        bitcoinHint.setText(walletState.settings.getBitcoinUnit().getLabel());
        currencyHint.setText(walletState.settings.getCurrencyCode());

        // Each field gets its own listener bound to its own label, so a focus change recolors the
        // matching pair.
        bitcoinField.setOnFocusChangeListener(new HintFocusListener(bitcoinField, bitcoinHint));
        currencyField.setOnFocusChangeListener(new HintFocusListener(currencyField, currencyHint));

        // Built before any setText below. setText fires the text watchers, which call
        // isAmountValid and thus getAmount, and getAmount reads the converter.
        converter = AmountConverter.create(bitcoinField, currencyField, walletState);

        // A non-zero initial amount is written into the currency field as its fiat equivalent. A
        // null or zero amount clears both fields and leaves "0.00" as the only placeholder, in the
        // bitcoin field.
        if (this.initialAmount != null && !this.initialAmount.equals(Coin.ZERO)) {
            currencyField.setText(converter.formatCoinAsFiat(this.initialAmount));
        } else {

            bitcoinField.setHint("0.00");
            bitcoinField.setText("");

            currencyField.setText("");
            currencyField.setHint("");
        }

        // Focus goes to the currency field, and the soft keyboard is shown 100 ms later through
        // the application's scheduled executor. The activity and the field are captured as finals
        // for the Runnable.
        currencyField.requestFocus();
        final EditText currencyEditText = currencyField;
        WiperApplication.getInstance().getExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(activity, currencyEditText);
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Forwards the latest validity after every edit, not only when it flips between valid and
     * invalid.
     */
    private void notifyCallback(boolean isValid) {
        if (callback != null) {
            callback.onValidityChanged(isValid);
        }
    }

    /**
     * Colors only the bitcoin field and its label, using that field's current focus.
     */
    protected final void onBitcoinAmountChanged() {
        boolean isValid = isAmountValid();
        applyTextColors(getContext(), bitcoinField, bitcoinHint, isValid, bitcoinField.hasFocus());
        notifyCallback(isValid);
    }

    /**
     * Same as onBitcoinAmountChanged, but for the currency field and its label.
     */
    protected final void onCurrencyAmountChanged() {
        boolean isValid = isAmountValid();
        applyTextColors(getContext(), currencyField, currencyHint, isValid, currencyField.hasFocus());
        notifyCallback(isValid);
    }


    /**
     * A focused field is black when valid and wiper_red when not, and its label is black. An
     * unfocused field and its label are both wiper_dark_grey whatever the validity. The field's
     * text and hint always share one color.
     */
    private static void applyTextColors(Context context, TextView field, TextView hint, boolean isAmountValid, boolean hasFocus) {
        if (hasFocus) {
            if (isAmountValid) {
                field.setTextColor(context.getResources().getColor(android.R.color.black));
                field.setHintTextColor(context.getResources().getColor(android.R.color.black));
            } else {
                field.setTextColor(context.getResources().getColor(R.color.wiper_red));
                field.setHintTextColor(context.getResources().getColor(R.color.wiper_red));
            }

            hint.setTextColor(context.getResources().getColor(android.R.color.black));
            
        } else {
            field.setTextColor(context.getResources().getColor(R.color.wiper_dark_grey));
            field.setHintTextColor(context.getResources().getColor(R.color.wiper_dark_grey));

            hint.setTextColor(context.getResources().getColor(R.color.wiper_dark_grey));
        }
    }

    /**
     * Valid means walletState is set and the amount from getAmount is at least minAmount and
     * strictly below the available balance. With no current wallet the balance counts as zero, so
     * no amount is valid. Example: minAmount is 10 microcoins, i.e. 1,000 satoshis. With 50,000
     * satoshis available, 1,000 and 49,999 pass, while 999 and 50,000 fail.
     */
    public final boolean isAmountValid() {
        if (walletState == null) {
            return false;
        }

        Coin amount = getAmount();

        WalletUpdateController wallet = walletState.walletController;
        Coin balance = wallet.currentWallet.isPresent()
            ? wallet.currentWallet.get().getBalance(Wallet.BalanceType.AVAILABLE)
            : Coin.ZERO;

        return (amount.isGreaterThan(minAmount) || amount.equals(minAmount))
                && amount.isLessThan(balance);
    }

    /**
     * Receives the isAmountValid result after each edit of either field.
     */
    public interface AmountCallback {
        public void onValidityChanged(boolean isValid);
    }

    /**
     * Shows hint and applies appropriate colors on field focus/unfocus
     */
    final class HintFocusListener implements View.OnFocusChangeListener {

        private final EditText editText;
        private final TextView hintView;

        public HintFocusListener(EditText editText, TextView hintView)
        {
            this.editText = editText;
            this.hintView = hintView;
        }

        /**
         * A hint other than "0.00" is treated as a proposed amount and copied into the text, both
         * on gaining and on losing focus. Otherwise, gaining focus clears the hint and the text,
         * and losing focus restores "0.00" as the hint and keeps any typed text.
         */
        @Override public final void onFocusChange(View v, boolean hasFocus) {
            CharSequence edittextHint = editText.getHint();
            CharSequence defaultHint = "0.00";
            
            if (TextUtils2.hasText(edittextHint) && ! TextUtils2.isEqual(defaultHint, edittextHint)) {
                editText.setText(edittextHint);
            } else if (hasFocus) {
                editText.setHint("");
                editText.setText("");
            } else {
                editText.setHint(defaultHint);
            }

            // Moves the cursor after the last character, whichever branch ran.
            editText.setSelection(editText.length());

            // Recolors with a fresh validity check, because focus alone changes the color scheme.
            applyTextColors(v.getContext(), editText, hintView, isAmountValid(), hasFocus);

            if (hasFocus) {
                bitcoinFocused = editText == bitcoinField;
            }
        }
    }
}

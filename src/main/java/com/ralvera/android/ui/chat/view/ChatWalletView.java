/*
 * Wallet panel inside a chat: it wraps a WalletCalculatorView, enables the send button only while
 * the calculator reports a valid amount, and exposes the amount and bitcoin focus state. Send and
 * cancel taps are delivered to a ChatWalletListener held in callback. The calculator must be bound
 * before setupCalculator, bindWalletClient, isBitcoinFocused or getAmount is called.
 */
package com.ralvera.android.ui.chat.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvera.ChatDataSource;
import com.ralvera.ViewUtils;
import com.ralvera.android.ui.wallet.view.WalletCalculatorView;

import org.bitcoinj.core.Coin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatWalletView extends LinearLayout implements WalletCalculatorView.AmountCallback {

    private static final Logger LOG = LoggerFactory.getLogger(ChatWalletView.class);

    public ChatWalletView(Context context) {
        super(context);
    }

    public ChatWalletView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected final void setupCalculator() {
        // Registers for validity changes, then applies the current validity at once so the send
        // button does not wait for the first change.
        this.calculator.setCallback(this);
        onValidityChanged(this.calculator.isAmountValid());
    }

    public final void bindWalletClient(Activity activity, ChatDataSource dataSource) {
        // A null data source is only logged; the calculator is left as it is.
        if (dataSource == null) {
            LOG.error("WalletClient can not be null");
        } else {
            this.calculator.setup(activity, dataSource, Coin.ZERO);
        }
    }

    protected WalletCalculatorView calculator;

    protected View sendButton;
    ChatWalletListener callback;

    public final boolean isBitcoinFocused() {
        return this.calculator.bitcoinFocused;
    }

    @Override
    public final void onValidityChanged(boolean valid) {
        ViewUtils.setEnabledView(this.sendButton, valid);
    }

    public Coin getAmount() {
        return this.calculator.getAmount();
    }

    public static interface ChatWalletListener {

        void onCancel();

        void onSend();

    }

    ///////////////////////////////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////////////////////////////////

    public void setCallback(ChatWalletListener callback) {
        this.callback = callback;
    }
}

/*
 * Subclass of WalletCalculatorView that builds its content from the view_wallet_calculator layout
 * and wires it up. Both constructors first register this view with its own private notifier. The
 * first onFinishInflate inflates the layout into this view and then fires that notifier, which
 * calls onViewChanged. onViewChanged assigns the two amount fields and their labels and attaches
 * TextWatchers, so every edit ends in onBitcoinAmountChanged or onCurrencyAmountChanged.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WalletCalculatorView_
    extends WalletCalculatorView
    implements ViewFinder, InjectionTarget
{

    private static final Logger logger = LoggerFactory.getLogger(WalletCalculatorView_.class);

    private boolean inflated = false;
    private final ViewInjector viewChangedNotifier = new ViewInjector();

    public WalletCalculatorView_(Context context) {
        super(context);
        registerNotifier();
    }

    public WalletCalculatorView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerNotifier();
    }

    /**
     * Makes this instance's notifier current only long enough to register this view with it, then
     * restores the notifier that was current before. Registrations for other views therefore don't
     * land on this notifier.
     */
    private void registerNotifier() {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(viewChangedNotifier);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        // Each view is looked up by id in the inflated layout. An id missing from the layout
        // leaves its field null, and setup() would then dereference it.
        bitcoinHint = ((TextView) hasViews.findViewById(R.id.hint_bitcoin));
        bitcoinField = ((EditText) hasViews.findViewById(R.id.amount_bitcoin));
        currencyField = ((EditText) hasViews.findViewById(R.id.amount_currency));
        currencyHint = ((TextView) hasViews.findViewById(R.id.hint_currency));
        {
            // The bitcoin field is looked up again for the watcher. Only afterTextChanged does
            // anything, so validity is recomputed once the edit has been applied.
            TextView view = ((TextView) hasViews.findViewById(R.id.amount_bitcoin));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {
                    @Override
                    public final void afterTextChanged(Editable s) {
                        onBitcoinAmountChanged();
                    }

                    @Override
                    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public final void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                }
                );
            }
        }
        {
            // Same wiring for the currency field, routed to onCurrencyAmountChanged.
            TextView view = ((TextView) hasViews.findViewById(R.id.amount_currency));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {
                    @Override
                    public final void afterTextChanged(Editable s) {
                        onCurrencyAmountChanged();
                    }

                    @Override
                    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public final void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                }
                );
            }
        }
    }

    @Override
    public final void onFinishInflate() {
        // The inflated flag keeps the layout from being added twice if onFinishInflate runs again.
        // The notify step must come after inflate so that findViewById can see the new children.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_wallet_calculator, this);
            viewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}

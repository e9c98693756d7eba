/*
 * Concrete wallet panel that inflates its layout into itself on the first onFinishInflate, binds
 * the send button and calculator fields of ChatWalletView, routes send and cancel taps to the
 * ChatWalletListener, and then connects the calculator. Construction registers the view with its
 * own ViewInjector; inflation notifies it so the views are bound in onViewChanged. Unlike the
 * header views it does not move any work onto the main thread.
 */
package com.ralvera.android.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.wallet.view.WalletCalculatorView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChatWalletView_ extends ChatWalletView
    implements ViewFinder, InjectionTarget
{

    private static final Logger LOG = LoggerFactory.getLogger(ChatWalletView_.class);

    private boolean injected = false;
    private final ViewInjector injectionHelper = new ViewInjector();

    private void injectViews() {
        // Only the registration runs with this view's injector installed; the previous notifier is
        // restored right after.
        final ViewInjector previousInjector = ViewInjector.replaceNotifier(injectionHelper);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousInjector);
    }

    /**
     * @see android.widget.LinearLayout#LinearLayout(Context)
     */
    public ChatWalletView_(Context context) {
        super(context);
        injectViews();
    }

    /**
     * @see android.widget.LinearLayout#LinearLayout(Context, AttributeSet)
     */
    public ChatWalletView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        injectViews();
    }

    /**
     * Inflates the layout and binds its views only on the first call.
     */
    @Override
    public final void onFinishInflate() {
        // Inflating a second time would add the children again, so later calls skip straight to
        // super.
        if (!injected) {
            injected = true;

            inflate(getContext(), R.layout.view_chat_wallet, this);
            injectionHelper.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        {
            sendButton = finder.findViewById(R.id.send_btn);
            calculator = (WalletCalculatorView) finder.findViewById(R.id.calculatorView);
            {
                if (sendButton != null) {
                    sendButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public final void onClick(View view) {
                            // The callback is read at tap time, so setCallback may be called
                            // before or after binding; with no callback the tap is ignored.
                            ChatWalletView walletView = ChatWalletView_.this;
                            if (walletView.callback != null) {
                                walletView.callback.onSend();
                            }
                        }

                    });
                }
            }
            {
                View internalView;
                internalView = finder.findViewById(R.id.cancel);
                if (internalView != null) {
                    internalView.setOnClickListener(new OnClickListener() {

                        @Override
                        public final void onClick(View view) {
                            ChatWalletView walletView = ChatWalletView_.this;
                            if (walletView.callback != null) {
                                walletView.callback.onCancel();
                            }
                        }

                    });
                }
            }
            // Runs last because setupCalculator uses both calculator and sendButton, which are
            // only assigned above.
            setupCalculator();
        }
    }

}

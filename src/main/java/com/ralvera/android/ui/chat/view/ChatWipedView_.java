/*
 * Concrete wiped-chat header that inflates its layout into itself once, binds actionView,
 * contentContainer and the messageView used by setName, and wires the action and profile views to
 * the header's click handlers. Construction registers the view with its own ViewInjector; the
 * first onFinishInflate inflates and notifies it so the views are bound in onViewChanged.
 * refreshActionEnabled is reposted to the main looper.
 */
package com.ralvera.android.ui.chat.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class ChatWipedView_ extends ChatWipedView
    implements ViewFinder, InjectionTarget
{

    private boolean injected = false;
    private final ViewInjector injectionHelper = new ViewInjector();

    private void injectViews() {
        // The swap keeps this view's injector current only for its own registration.
        final ViewInjector previousInjector = ViewInjector.replaceNotifier(injectionHelper);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousInjector);
    }

    /**
     * Posted refreshes run later on the UI thread, so the action view's enabled state can lag the
     * session update that triggered it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void refreshActionEnabled() {
        // Runs the refresh on the main thread.
        mainHandler.post(new Runnable() {

            public void run() {
                ChatWipedView_.super.refreshActionEnabled();
            }

        });
    }

    /**
     * @see android.widget.FrameLayout#FrameLayout(Context)
     */
    public ChatWipedView_(Context context) {
        super(context);
        injectViews();
    }

    /**
     * @see android.widget.FrameLayout#FrameLayout(Context, AttributeSet)
     */
    public ChatWipedView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        injectViews();
    }

    /**
     * @see android.widget.FrameLayout#FrameLayout(Context, AttributeSet, int)
     */
    public ChatWipedView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        injectViews();
    }

    /**
     * Inflates the layout and binds its views only on the first call.
     */
    @Override
    public final void onFinishInflate() {
        // The flag stops a second inflation from adding the layout's children again;
        // super.onFinishInflate runs every time.
        if (!injected) {
            injected = true;
            inflate(getContext(), R.layout.view_chat_wiped, this);
            injectionHelper.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        {
            actionView = finder.findViewById(R.id.action);
            contentContainer = (ViewGroup) finder.findViewById(R.id.content);
            // setName writes to this view, so it can only be used after this binding has run.
            messageView = (TextView) finder.findViewById(R.id.opponent_wiped_chat);
            {
                // Missing ids leave their view without a click listener rather than failing.
                if (actionView != null) {
                    actionView.setOnClickListener(new OnClickListener() {

                        @Override
                        public final void onClick(View view) {
                            ChatWipedView_.this.onActionClick();
                        }

                    });
                }
            }
            {
                View internalView;
                internalView = finder.findViewById(R.id.profile);
                if (internalView != null) {
                    internalView.setOnClickListener(new OnClickListener() {

                        @Override
                        public final void onClick(View view) {
                            ChatWipedView_.this.onProfileClick();
                        }

                    });
                }
            }
        }
    }

}

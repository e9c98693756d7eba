/*
 * Concrete chat-empty view that inflates its layout into itself, binds the fields ChatHeaderView
 * uses, and wires taps: action and profile go to the header's listener, while the parent layout
 * and body text hide the keyboard. Construction registers the view with its own ViewInjector; the
 * first onFinishInflate inflates the layout and notifies that injector so the views are bound in
 * onViewChanged. refreshActionEnabled is reposted to the main looper.
 */
package com.ralvera.android.ui.chat.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class ChatEmptyView_ extends ChatEmptyView
    implements ViewFinder, InjectionTarget
{

    private boolean injected = false;
    private final ViewInjector injectionHelper = new ViewInjector();

    private void injectViews() {
        // Only the registration runs with this view's injector installed; the previous notifier is
        // restored right after so it stays current.
        final ViewInjector previousInjector = ViewInjector.replaceNotifier(injectionHelper);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousInjector);
    }

    /**
     * Because refreshes are posted here, a call from onAttachedToWindow or handleUpdate updates
     * the action view later on the UI thread, not during that call.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void refreshActionEnabled() {
        // Runs the refresh on the main thread.
        mainHandler.post(new Runnable() {

            public void run() {
                ChatEmptyView_.super.refreshActionEnabled();
            }

        });
    }

    /**
     * @see android.widget.FrameLayout#FrameLayout(Context)
     */
    public ChatEmptyView_(Context context) {
        super(context);
        injectViews();
    }

    /**
     * @see android.widget.FrameLayout#FrameLayout(Context, AttributeSet)
     */
    public ChatEmptyView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        injectViews();
    }

    /**
     * @see android.widget.FrameLayout#FrameLayout(Context, AttributeSet, int)
     */
    public ChatEmptyView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        injectViews();
    }

    /**
     * Inflates the layout and binds its views only on the first call.
     */
    @Override
    public final void onFinishInflate() {
        // Guards against inflating twice, which would add the layout's children again;
        // super.onFinishInflate still runs every time.
        if (!injected) {
            injected = true;
            inflate(getContext(), R.layout.view_chat_empty, this);
            injectionHelper.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        // refreshActionEnabled reads actionView and setVisible reads contentContainer, so both
        // need this binding first; each listener below is attached only when its id exists in the
        // layout.
        actionView = finder.findViewById(R.id.action);
        contentContainer = (ViewGroup) finder.findViewById(R.id.content);
        {
            if (actionView!= null) {
                actionView.setOnClickListener(new OnClickListener() {

                    @Override
                    public final void onClick(View view) {
                        ChatEmptyView_.this.onActionClick();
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
                        ChatEmptyView_.this.onProfileClick();
                    }

                });
            }
        }
        {
            final View v = finder.findViewById(R.id.parent_layout);
            if (v != null) {
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Hides nothing until setActivity has supplied an activity.
                        dismissKeyboard();
                    }

                });
            }
        }
        {
            final View v = finder.findViewById(R.id.text_body);
            if (v != null) {
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dismissKeyboard();
                    }

                });
            }
        }
    }

}
